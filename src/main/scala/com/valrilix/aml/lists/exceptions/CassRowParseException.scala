/*
 * Concrete DomainException; a None cause is passed on as null, meaning no cause.
 */
package com.valrilix.aml.lists.exceptions

class CassRowParseException(
                             message: String = "",
                             cause: Option[Throwable] = None
                           ) extends DomainException(message, cause.orNull)
