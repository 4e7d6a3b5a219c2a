package com.valrilix.aml.lists

import com.valrilix.aml.lists.domain.api.EntityList

package object services {

  /** The list a read addresses: the writer's EntityList, so both evaluate the same list id. */
  type ListEntity = EntityList
  val ListEntity: EntityList.type = EntityList

  case class TtlListRow(value: String, ttl: Int)

  /** A row of versioned_lists_directory. */
  case class VersionedDirRow(name: String, tblId: String, version: Int)
}
