/*
 * Unchecked exception; omitted arguments give an empty message and null cause.
 */
package com.valrilix.aml.lists.exceptions

case class StorageException(message: String = "", cause: Option[Throwable] = None)
  extends RuntimeException(message, cause.orNull)
