/*
 * Abstract unchecked base exception; message and possibly null cause go straight to
 * RuntimeException.
 */
package com.valrilix.aml.lists.exceptions

abstract class DomainException(
                                message: String,
                                cause: Throwable
                              ) extends RuntimeException(message, cause)
