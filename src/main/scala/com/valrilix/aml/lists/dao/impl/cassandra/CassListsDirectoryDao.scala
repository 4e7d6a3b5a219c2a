/*
 * Maintains rows in the lists directory over Cassandra. Unlike CassListsDao, the query text is
 * fixed, not formatted per list, and both operations prepare under the Write profile and run with
 * backoffConf. Their metrics are tagged Insert or Delete with the list name.
 */
package com.valrilix.aml.lists.dao.impl.cassandra

import com.datastax.oss.driver.api.core.CqlSession
import com.valrilix.aml.lists.config.BackoffConfig
import com.valrilix.aml.lists.dao.ListsDirectoryDao
import com.valrilix.aml.lists.domain.api.{Entity, EntityList}
import com.valrilix.aml.lists.enums.CassandraProfiles.Write
import com.valrilix.aml.lists.enums.ListsActionTypes.{Delete, Insert}
import com.valrilix.aml.lists.metrics.MetricsData

import scala.concurrent.{ExecutionContext, Future}

class CassListsDirectoryDao(backoffConf: BackoffConfig)
                           (implicit ec: ExecutionContext, cqlSession: CqlSession) extends ListsDirectoryDao {

  override def updateListsDirectory(entity: Entity, tblId: String): Future[Unit] =
    prepareStatement(ListsDirectoryQueries.updateListsDirectory, Write)
      .map(_.bind(entity.list, tblId, entity.listVersion))
      .flatMap(runQuery(_, MetricsData(Insert, entity.list), backoffConf))

  override def deleteListFromListsDirectory(entity: EntityList): Future[Unit] =
    // A directory row is identified by list name together with version, so deleting removes only
    // the given version's entry.
    prepareStatement(ListsDirectoryQueries.deleteListFromListsDirectory, Write)
      .map(_.bind(entity.list, entity.listVersion))
      .flatMap(runQuery(_, MetricsData(Delete, entity.list), backoffConf))
}
