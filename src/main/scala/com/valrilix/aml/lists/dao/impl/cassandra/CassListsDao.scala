/*
 * Implements ListsDao on a Cassandra CqlSession. Each write or DDL call formats a query template
 * with the physical list id as the table name. It then prepares the statement under the Write, DDL
 * or Read profile, binds the values and runs it with backoffConf. The query is tagged with
 * MetricsData built from the action and the logical list name. The three reads share
 * readValueFromList, which returns at most one row, and differ only in the extractor that turns
 * that row into JSON, a double or a Lua set.
 */
package com.valrilix.aml.lists.dao.impl.cassandra

import com.datastax.oss.driver.api.core.CqlSession
import com.datastax.oss.driver.api.core.cql.Row
import com.valrilix.aml.lists.config.BackoffConfig
import com.valrilix.aml.lists.dao.ListsDao
import com.valrilix.aml.lists.dao.impl.cassandra.CassandraRowExtractor._
import com.valrilix.aml.lists.dao.impl.cassandra.FutureUtils._
import com.valrilix.aml.lists.domain.api.{EntityKey, EntityList, _}
import com.valrilix.aml.lists.enums.CassandraProfiles.{DDL, Read, Write}
import com.valrilix.aml.lists.enums.ListsActionTypes.{Insert, _}
import com.valrilix.aml.lists.metrics.MetricsData
import com.typesafe.scalalogging.StrictLogging
import io.circe.JsonObject

import scala.concurrent.{ExecutionContext, Future}
import scala.jdk.CollectionConverters._

class CassListsDao(backoffConf: BackoffConfig)
                  (implicit ec: ExecutionContext, cqlSession: CqlSession) extends ListsDao with StrictLogging {

  override def insertIntoList(entity: EntityRow, listId: String,
                              sourceAction: ListAction = Insert): Future[Unit] = {

    // The list id is spliced into the query text rather than bound, because CQL allows no bind
    // markers for table names, so each list prepares its own statement.
    val query = ListsQueries.insertIntoList.format(listId)
    // Metrics carry sourceAction, which defaults to Insert, so a caller running an insert for
    // another action can label it as that action.
    prepareStatement(query, Write)
      .map(_.bind(entity.key, entity.value))
      .flatMap(runQuery(_, MetricsData(sourceAction, entity.list), backoffConf))
  }

  override def insertIntoListWithTtl(entity: EntityRow, listId: String, ttl: Int,
                                     sourceAction: ListAction = Insert): Future[Unit] = {

    val query = ListsQueries.insertIntoListWithTtl.format(listId)
    // Bind order key, value, ttl must match the placeholder order in the TTL template.
    prepareStatement(query, Write)
      .map(_.bind(entity.key, entity.value, ttl))
      .flatMap(runQuery(_, MetricsData(sourceAction, entity.list), backoffConf))
  }

  override def createListTable(listId: String, entity: Entity): Future[Unit] =
    // The create template takes listId twice, so both of its placeholders receive the same id.
    prepareStatement(ListsQueries.createListTable.format(listId, listId), DDL)
      .map(_.bind())
      .flatMap(runQuery(_, MetricsData(Create, entity.list), backoffConf))

  override def deleteKeyFromList(entity: EntityKey, listId: String): Future[Unit] = {
    val query = ListsQueries.deleteKeyFromList.format(listId)
    prepareStatement(query, Write)
      .map(_.bind(entity.key))
      .flatMap(runQuery(_, MetricsData(Delete, entity.list), backoffConf))

  }

  override def dropListTable(entity: EntityList, listId: String): Future[Unit] =
    prepareStatement(ListsQueries.dropListTable.format(listId), DDL)
      .map(_.bind())
      .flatMap(runQuery(_, MetricsData(Drop, entity.list), backoffConf))

  override def truncateListTable(entity: EntityList, listId: String): Future[Unit] =
    prepareStatement(ListsQueries.truncateListTable.format(listId), DDL)
      .map(_.bind())
      .flatMap(runQuery(_, MetricsData(Truncate, entity.list), backoffConf))

  /**
   * listName only labels metrics; listId selects the table that is queried.
   */
  override def readJsonListValue(listName: String, listId: String, key: String): Future[Option[JsonObject]] =
    readValueFromList(listName, listId, key)
      .map(queryRes => extractJsonValue(queryRes, listId, key))

  override def readDoubleListValue(listName: String, listId: String, key: String): Future[Option[Double]] =
    readValueFromList(listName, listId, key)
      .map(queryRes => extractDoubleValue(queryRes, listId, key))

  override def readLuaSetListValue(listName: String, listId: String, key: String): Future[Option[Map[String, Boolean]]] =
    readValueFromList(listName, listId, key)
      .map(queryRes => extractLuaSet(queryRes, listId, key))

  /**
   * Only the current page is read, and headOption keeps its first row, so a key with no row yields
   * None.
   */
  private def readValueFromList(listName: String, listId: String, key: String): Future[Option[Row]] =
    prepareStatement(ListsQueries.readValueFromList.format(listId), Read)
      .map(_.bind(key))
      .flatMap { query =>
        // Marking the SELECT idempotent lets the driver retry or speculatively execute it.
        executeQueryAsync(query.setIdempotent(true)) //due to the query is SELECT
          .recoverWith {
            // Every failure is converted by handleUnconfiguredTableException before the backoff
            // wrapper sees it.
            case err => Future.failed(handleUnconfiguredTableException(err))
          }
          .runQueryWithBackoff(MetricsData(Select, listName), backoffConf)
      }
      .map(_.currentPage().iterator().asScala.toSeq.headOption)
}
