/*
 * Concrete DomainException defaulting to no cause; a None cause reaches RuntimeException as null.
 */
package com.valrilix.aml.lists.exceptions

class NoTableInStorageException(
                                message: String = "",
                                cause: Option[Throwable] = None
                               ) extends DomainException(message, cause.orNull)
