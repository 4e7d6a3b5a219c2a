/*
 * Checks only the name and ignores the key, rejecting names that fail nonEmpty or contain a space,
 * slash or backslash.
 */
package com.valrilix.aml.lists.filters

import com.valrilix.aml.lists.domain.api.{ValidationException, nonEmpty}

class ValidatorListNameFilter extends MessageFilter {

  def validateName(listName:String): Either[ValidationException, Boolean]= {
    // For example, "sanctions list" fails on its space and yields a Left holding a
    // ValidationException instead of Right(true).
    Either.cond(
      nonEmpty(listName) && !Set(" ", "/", "\\").exists(listName.contains(_)),
      true,
      new ValidationException(s"""List name validation Error: "$listName"""")
    )
  }

  override def filter(key: Option[String], name: String): Either[Exception, Boolean] = validateName(name)

}
