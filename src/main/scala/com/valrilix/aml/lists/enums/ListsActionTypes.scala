/*
 * Enumerates ten list action kinds, each named by a lowercase string that withName parses.
 */
package com.valrilix.aml.lists.enums

object ListsActionTypes extends Enumeration {
  /**
   * MetricsData types its action field with this alias.
   */
  type ListAction = Value
  val Merge: Value = Value("merge")
  val Insert: Value = Value("insert")
  val Delete: Value = Value("delete")
  val Shift: Value = Value("shift")
  val Add2Set: Value = Value("add2set")
  val Delete4Set: Value = Value("delete4set")
  val Create: Value = Value("create")
  val Drop: Value = Value("drop")
  val Truncate: Value = Value("truncate")
  val Select: Value = Value("select")
}
