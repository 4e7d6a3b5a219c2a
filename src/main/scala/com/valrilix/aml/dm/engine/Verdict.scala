/*
 * Three verdicts as Enumeration values, ordered OK, HOLD, BLOCK by declaration.
 */
package com.valrilix.aml.dm.engine

object Verdict extends Enumeration {
  type Verdict = Value

  val OK, HOLD, BLOCK = Value

}
