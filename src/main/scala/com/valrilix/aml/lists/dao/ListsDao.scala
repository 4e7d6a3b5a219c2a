package com.valrilix.aml.lists.dao

import com.valrilix.aml.lists.domain.api._
import com.valrilix.aml.lists.enums.ListsActionTypes.{Insert, ListAction}
import io.circe.JsonObject

import scala.concurrent.Future

/**
  * DAO for lists tables which really contain lists data
  */
trait ListsDao {

  /**
   * Creates the physical table for listId; the entity supplies the logical list name.
   */
  def createListTable(listId: String, entity: Entity): Future[Unit]

  /**
    * Insert into the list
    * @param entity list entity
    * @param listId "physical" id of the list
    * @return Query result
    */
  def insertIntoList(entity: EntityRow, listId: String,
                     sourceAction: ListAction = Insert): Future[Unit]
  /**
    * Insert into the list with TTL. All values of this insert respect the TTL
    * @param entity list entity
    * @param listId "physical" id of the list
    * @return Query result
    */
  def insertIntoListWithTtl(entity: EntityRow, listId: String, ttl: Int,
                            sourceAction: ListAction = Insert): Future[Unit]

  /**
   * Removes one key's row from the physical table listId.
   */
  def deleteKeyFromList(entity: EntityKey, listId: String): Future[Unit]

  /**
   * Drops the whole physical table; all of its keys are lost.
   */
  def dropListTable(entity: EntityList, listId: String): Future[Unit]

  /**
   * Empties the physical table but keeps its definition.
   */
  def truncateListTable(entity: EntityList, listId: String): Future[Unit]

  /**
   * listName is the logical name and listId the physical table to read from.
   */
  def readJsonListValue(listName: String, listId: String, key: String): Future[Option[JsonObject]]

  def readDoubleListValue(listName: String, listId: String, key: String): Future[Option[Double]]

  def readLuaSetListValue(listName: String, listId: String, key: String): Future[Option[Map[String, Boolean]]]
}
