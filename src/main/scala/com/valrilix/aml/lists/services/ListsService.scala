/*
 * Applies list commands to storage. Each public operation first resolves a table id through
 * listIdEvaluator, then reads, computes and writes rows through listsDao; listsDirectoryDao is
 * touched only when a table is created or a list is dropped. Write commands (insert, merge, shift,
 * set add) go through insertIntoList, which picks a plain write, a TTL write or no write from the
 * command's TTL. When storage reports a missing table, writes register the list, create its table
 * and retry once, while deletes and truncates log a warning and succeed. Other failures are
 * rewrapped in a RuntimeException naming the operation and the list.
 */
package com.valrilix.aml.lists.services

import com.valrilix.aml.lists.dao.{ListsDao, ListsDirectoryDao}
import com.valrilix.aml.lists.domain.api._
import com.valrilix.aml.lists.enums.ListsActionTypes
import com.valrilix.aml.lists.enums.ListsActionTypes.ListAction
import com.valrilix.aml.lists.exceptions.{CassRowParseException, NoTableInStorageException}
import com.valrilix.aml.lists.metrics.AppMetrics
import com.typesafe.scalalogging.StrictLogging
import io.circe.syntax._

import scala.concurrent.{ExecutionContext, Future}

/**
  * Lists microservice business logic implementation.
  *
  * @param listsDirectoryDao storage interface for [[ListsDirectoryDao]] requests
  * @param listsDao storage interface for [[ListsDao]]
  * @param listIdEvaluator auxiliary methods to calculate listIds for entities
  * @param ec execution context
  */
class ListsService(listsDirectoryDao: ListsDirectoryDao, listsDao: ListsDao, listIdEvaluator: ListIdEvaluator)
                  (implicit ec: ExecutionContext)
  extends StrictLogging {

  /**
    * Inserts entity into list action implementation. If list didn't exist creates a table for it and inserts entity
    */
  def insert2list(insertCmd: Insert): Future[Unit] = {
    val tblId = listIdEvaluator.getListId(insertCmd.insert)
    // Uses its own recovery instead of writeCommandOperationRecovery: a plain insert reads nothing
    // first, so no parse failure can occur.
    insertIntoList(insertCmd, tblId, ListsActionTypes.Insert).recoverWith {
      case t: NoTableInStorageException =>
        logger.warn(formatNoTableLogMsg("insert2list", insertCmd.insert.list, "Going to create it"), t.getCause)
        // The directory row is written before the table is created. A failure in either step, or
        // in the retried insert, propagates unwrapped because this handler is not recovered again.
        updListsDirAndCreateTable(tblId, insertCmd.insert) flatMap {
          _ => insertIntoList(insertCmd, tblId, ListsActionTypes.Insert)
        }
      case t: Throwable =>
        // The new exception carries the original message text and the original's cause.
        Future.failed(new RuntimeException(formatExceptionLogMsg("insert2list", insertCmd.insert.list, t.getMessage), t.getCause))
    }
  }

  /**
    * Json merge action implementation.
    * In case of absent list or key it's identical to Insert operation other wise it merges a json from cmd with old one.
    */
  def mergeJson(mergeCmd: MergeJson): Future[Unit] = {
    val tblId = listIdEvaluator.getListId(mergeCmd.jsonMerge)
    // If recovery is needed, a missing table is created and the write retried. An unparseable
    // stored value is overwritten with the command's own JSON.
    listsDao.readJsonListValue(mergeCmd.jsonMerge.list, tblId, mergeCmd.jsonMerge.key).flatMap {
      case Some(prevValue) =>
        // circe deepMerge merges nested objects recursively and lets the incoming value win on
        // conflicting keys. For example, {"a":1,"b":{"c":2}} merged with {"b":{"d":3}} gives
        // {"a":1,"b":{"c":2,"d":3}}.
        val newJson = prevValue.deepMerge(mergeCmd.jsonMerge.value)
        insertIntoList(mergeCmd.updJsonValue(newJson), tblId, ListsActionTypes.Merge)
      case None =>
        // With no stored value, the command's JSON is written unchanged.
        insertIntoList(mergeCmd, tblId, ListsActionTypes.Merge)
    }.recoverWith(writeCommandOperationRecovery(mergeCmd, ListsActionTypes.Merge, tblId))
  }

  /**
    * Retrieves a number from storage associated with key from entity and adds entity value to it. If there was no value associated with key in the list, there will be
    * one added by this operation.
    */
  def shift4list(shiftCmd: Shift): Future[Unit] = {
    val tblId = listIdEvaluator.getListId(shiftCmd.shift)
    (for {
      prevValue <- listsDao.readDoubleListValue(shiftCmd.shift.list, tblId, shiftCmd.shift.key)
      _ = logger.trace("{} prevValue {}", shiftCmd, prevValue)
      // An absent value counts as zero. Stored 5.0 shifted by 2.5 writes 7.5; nothing stored
      // writes 2.5.
      newValue = prevValue.getOrElse(0D) + shiftCmd.shift.value
      newShiftCmd = shiftCmd.withNewValue(newValue)
      // On a parse failure, recovery writes the original shiftCmd, so an unreadable value is
      // replaced by the bare delta (2.5 in the example above), not by a sum.
      _ <- insertIntoList(newShiftCmd, tblId, ListsActionTypes.Shift)
    } yield ()).recoverWith(writeCommandOperationRecovery(shiftCmd, ListsActionTypes.Shift, tblId))
  }

  /**
    * Removes a row associated with the key of passed entity from storage
    */
  def delete4key(entity: EntityKey): Future[Unit] = {
    val tblId = listIdEvaluator.getListId(entity)
    // A missing table makes the delete a successful no-op.
    listsDao.deleteKeyFromList(entity, tblId).recoverWith {
      case t: NoTableInStorageException =>
        logger.warn(formatNoTableLogMsg("delete4key", entity.list, "Skipping command"), t.getCause)
        Future.unit
      case t: Throwable =>
        Future.failed(new RuntimeException(formatExceptionLogMsg("delete4key", entity.list, t.getMessage), t.getCause))
    }
  }

  /**
    * Removes a table associated with the list from entity and row in ListsDirectory associated with it.
    */
  def delete4list(entity: EntityList): Future[Unit] = {
    val tblId = listIdEvaluator.getListId(entity)
    (for {
      // The directory row is removed before the table is dropped. If the drop then reports a
      // missing table, the command still succeeds with the directory row already gone.
      _ <- listsDirectoryDao.deleteListFromListsDirectory(entity)
      _ <- listsDao.dropListTable(entity, tblId)
    } yield ()
      ) recoverWith {
      case t: NoTableInStorageException =>
        logger.warn(formatNoTableLogMsg("delete4list", entity.list, "Skipping command"), t)
        Future.unit
      case t: Throwable =>
        Future.failed(new RuntimeException(formatExceptionLogMsg("delete4list", entity.list, t.getMessage), t.getCause))
    }
  }

  /**
    * Removes content of table associated with list from entity. Leaves table and ListsDirectory row intact.
    */
  def truncate4list(entity: EntityList): Future[Unit] = {
    val listTableId = listIdEvaluator.getListId(entity)
    // Only a missing table is tolerated here; the table is not created.
    listsDao.truncateListTable(entity, listTableId) recoverWith {
      case t: NoTableInStorageException =>
        logger.warn(formatNoTableLogMsg("truncate4list", entity.list, "Skipping command"), t.getCause)
        Future.unit
      case t: Throwable =>
        Future.failed(new RuntimeException(formatExceptionLogMsg("truncate4list", entity.list, t.getMessage), t.getCause))
    }
  }

  /**
    * Add to set action implementation.
    */
  def addSetItem(setAddCmd: SetAdd): Future[Unit] = {
    val tblId = listIdEvaluator.getListId(setAddCmd.addSetItem)
    // An absent key is treated as an empty set. Recovery writes a one-element set {value: true},
    // so a missing table or an unparseable stored value ends with a set holding only the new item.
    listsDao.readLuaSetListValue(setAddCmd.addSetItem.list, tblId, setAddCmd.addSetItem.key).flatMap {
      luaSetOpt => addToSetLogic(luaSetOpt.getOrElse(Map.empty), setAddCmd, tblId)
    } recoverWith writeCommandOperationRecovery(setAddCmd.updRowValue(Map(setAddCmd.entityRow.value -> true).asJson.toString), ListsActionTypes.Add2Set, tblId)
  }

  private def addToSetLogic(luaSet: Map[String, Boolean], setAddCmd: SetAdd, listTableId: String): Future[Unit] = {
    // Only an entry mapped to true counts as present and skips the write. An entry mapped to false
    // is overwritten with true.
    if (luaSet.get(setAddCmd.entityRow.value).contains(true)) {
      Future.unit
    } else {
      // For example, {"x":true} plus "y" becomes {"x":true,"y":true}, serialized as a JSON string
      // row value.
      val newSet = luaSet + (setAddCmd.entityRow.value -> true)
      val newSetAddCmd = setAddCmd.updRowValue(newSet.asJson.toString)
      insertIntoList(newSetAddCmd, listTableId, ListsActionTypes.Add2Set)
    }
  }

  /**
    * Delete from set action implementation.
    */
  def deleteSetItem(entity: EntityRow): Future[Unit] = {
    val listTableId = listIdEvaluator.getListId(entity)
    listsDao.readLuaSetListValue(entity.list, listTableId, entity.key).flatMap {
      case Some(luaSet) => deleteFromSetLogic(luaSet, entity, listTableId)
      // A missing key is counted as an ephemeral write rather than treated as an error.
      case None =>
        logger.warn(s"deleteSetItem: no value found for key '{}'. Skipping command", entity.key)
        AppMetrics.ephemeralWrites.withTag("type","delete_unparsed_set_elem").increment()
        Future.unit
    } recoverWith {
      case t: NoTableInStorageException =>
        logger.warn(formatNoTableLogMsg("deleteSetItem", entity.list, "Skipping command"), t.getCause)
        Future.unit
      // Unlike addSetItem, an unparseable stored set is left untouched; the command only counts an
      // error and succeeds.
      case _: CassRowParseException =>
        logger.error(s"deleteSetItem: can't parse value from cass for entity {}. Skipping command", entity)
        AppMetrics.errorsCounter.withTag("type","delete_set_item_unparsed_cass_value").increment()
        Future.unit
      case t: Throwable =>
        Future.failed(new RuntimeException(formatExceptionLogMsg("deleteSetItem", entity.list, t.getMessage), t.getCause))
    }
  }

  private def deleteFromSetLogic(luaSet: Map[String, Boolean], entity: EntityRow, listTableId: String) = {
    // Removal happens only for an entry mapped to true. Otherwise the set is not rewritten and the
    // command is counted as removing a nonexistent element.
    if (luaSet.get(entity.value).contains(true)) {
      val newSet = luaSet - entity.value
      val newEntityRow = entity.toUpdatedEntityRow(newSet.asJson.toString)
      // This calls listsDao.insertIntoList directly, so the TTL branching of the private
      // insertIntoList does not apply here.
      listsDao.insertIntoList(newEntityRow, listTableId, ListsActionTypes.Delete4Set)
    } else {
      AppMetrics.ephemeralWrites.withTag("type","not_existent_set_elem_removal").increment()
      Future.unit
    }
  }

  private def insertIntoList(writeCmd: WriteCommand, listId: String, sourceAction: ListAction): Future[Unit] = {
    // No TTL gives a plain write, and a TTL of zero or more is passed to the TTL write. A negative
    // TTL, say -3, skips storage entirely, increments a metric and still completes successfully.
    writeCmd.cassRowTtl match {
      case None =>
        logger.trace("{} with no ttl", writeCmd)
        listsDao.insertIntoList(writeCmd.entityRow, listId, sourceAction)
      case Some(ttl) if ttl >= 0 =>
          logger.trace("{} with ttl", writeCmd)
          listsDao.insertIntoListWithTtl(writeCmd.entityRow, listId, ttl, sourceAction)
      case Some(_) =>
        AppMetrics.ephemeralWrites.withTag("type","expired_ttl_command_skipping").increment()
        Future.unit
    }
  }

  /**
   * Shared by mergeJson, shift4list and addSetItem. The retry after table creation has no further
   * recovery, so a second missing-table failure propagates.
   */
  private def writeCommandOperationRecovery(cmd: WriteCommand, listAction: ListAction, tblId: String): PartialFunction[Throwable, Future[Unit]] = {
    case t: NoTableInStorageException =>
      logger.warn(formatNoTableLogMsg(listAction.toString, cmd.entityRow.list, "Going to create it"), t.getCause)
      for {
        _ <- updListsDirAndCreateTable(tblId, cmd.entityRow)
        _ <- insertIntoList(cmd, tblId, listAction)
      } yield ()
    // A stored value that cannot be parsed is replaced by the command's own value instead of
    // failing the command.
    case t: CassRowParseException =>
      AppMetrics.errorsCounter.withTag("type","overriding_unparsed_cass_value").increment()
      logger.error(t.getMessage)
      insertIntoList(cmd, tblId, listAction)
    case t: Throwable => Future.failed(new RuntimeException(formatExceptionLogMsg(listAction.toString, cmd.entityRow.list, t.getMessage), t.getCause))
  }

  /**
   * The table is created only if the directory update succeeds, and the two steps run in that
   * order.
   */
  private def updListsDirAndCreateTable(listId: String, entity: Entity): Future[Unit] = {
    for {
      _ <- listsDirectoryDao.updateListsDirectory(entity, listId)
      _ <- listsDao.createListTable(listId, entity)
    } yield ()
  }

  /**
   * Builds the warning text shared by every missing-table branch, with the caller's follow-up
   * action appended.
   */
  private def formatNoTableLogMsg(operation: String, listName: String, action: String): String = {
    f"$operation%s: no table in storage found for list '$listName%s'. $action%s"
  }

  /**
   * Builds the message for the wrapping RuntimeException from the operation, the list name and the
   * cause's message.
   */
  private def formatExceptionLogMsg(operation: String, listName: String, causeMsg: String): String = {
    f"Exception while $operation%s. List: $listName%s. Cause: $causeMsg%s"
  }
}
