/*
 * Maps operation kinds to string names; ReadTtl's name is readWithTTL, which withName expects.
 */
package com.valrilix.aml.lists.enums

object OperationTypes extends Enumeration {
  val Read = Value("read")
  val Count = Value("count")
  val CountApprox = Value("countApprox")
  val Directory = Value("directory")
  val ReadTtl = Value("readWithTTL")
}
