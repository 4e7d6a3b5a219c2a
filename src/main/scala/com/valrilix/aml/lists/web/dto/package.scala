/*
 * Plain immutable records: rows with a ttl, value-only rows, and directories of named, versioned
 * lists.
 */
package com.valrilix.aml.lists.web

package object dto {

  case class Row(value: String, ttl: Int)

  case class PartRow(value: String)

  case class Dir(items: Seq[VersionedList])

  case class VersionedList(name: String, version: Int)

}
