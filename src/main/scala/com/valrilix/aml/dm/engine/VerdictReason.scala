/*
 * Immutable value pairing reason text with an optional numeric code.
 */
package com.valrilix.aml.dm.engine

case class VerdictReason(reason:String, code:Option[Int])
