/*
 * Contract for writing a list's table id and version to the lists directory and deleting that
 * entry.
 */
package com.valrilix.aml.lists.dao

import com.valrilix.aml.lists.domain.api.{Entity, EntityList}

import scala.concurrent.Future

trait ListsDirectoryDao {
  def updateListsDirectory(entity: Entity, tblId: String): Future[Unit]

  def deleteListFromListsDirectory(entity: EntityList): Future[Unit]
}
