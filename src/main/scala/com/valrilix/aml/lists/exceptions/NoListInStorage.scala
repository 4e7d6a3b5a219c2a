/*
 * Unchecked exception; an absent cause reaches RuntimeException as null through orNull.
 */
package com.valrilix.aml.lists.exceptions

case class NoListInStorage(message: String = "", cause: Option[Throwable] = None)
  extends RuntimeException(message, cause.orNull)
