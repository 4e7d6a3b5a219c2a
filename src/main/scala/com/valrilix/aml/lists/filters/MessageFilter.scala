/*
 * Checks an optional key and a name, giving either an error or a verdict.
 */
package com.valrilix.aml.lists.filters

import scala.util.Either

trait MessageFilter {
  def filter(key: Option[String], name: String):Either[Exception, Boolean]
}
