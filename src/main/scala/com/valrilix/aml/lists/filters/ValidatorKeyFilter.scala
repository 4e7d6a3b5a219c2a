/*
 * A missing key passes, while a present key must satisfy nonEmpty and have no leading or trailing
 * whitespace.
 */
package com.valrilix.aml.lists.filters

import com.valrilix.aml.lists.domain.api.{ValidationException, nonEmpty}

class ValidatorKeyFilter extends MessageFilter {

  def validateKey(key: String):  Either[ValidationException, Boolean] =
    // Either.cond gives Right(true) or a Left holding the quoted key; " ab" fails because its
    // trimmed length is 2, not 3.
    Either.cond(
      nonEmpty(key) && key.trim.length == key.length
      , true, new ValidationException(s"""List key validation Error: "$key"""")
      )

  override def filter(key: Option[String], name: String): Either[Exception, Boolean] = key match {
   case None => Right(true)
   case Some(key) => validateKey(key)
  }
}
