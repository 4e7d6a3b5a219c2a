/*
 * Shared Cassandra helpers that open a driver session, prepare statements through a process-wide
 * cache and run bound statements asynchronously. Errors from preparing or executing go through
 * handleUnconfiguredTableException, so a missing per-list table surfaces as
 * NoTableInStorageException. Executions then pass through runQueryWithBackoff with the caller's
 * metrics and backoff settings. getCassOperationType turns list actions into metric labels.
 */
package com.valrilix.aml.lists.dao.impl

import com.codahale.metrics.jmx.JmxReporter
import com.datastax.oss.driver.api.core.CqlSession
import com.datastax.oss.driver.api.core.cql.{BoundStatement, PreparedStatement, SimpleStatementBuilder}
import com.datastax.oss.driver.api.core.servererrors.InvalidQueryException
import com.valrilix.aml.lists.config.BackoffConfig
import com.valrilix.aml.lists.dao.impl.cassandra.FutureUtils.FutureExt
import com.valrilix.aml.lists.enums.CassandraProfiles
import com.valrilix.aml.lists.enums.CassandraProfiles.CassandraProfile
import com.valrilix.aml.lists.enums.ListsActionTypes._
import com.valrilix.aml.lists.exceptions.NoTableInStorageException
import com.valrilix.aml.lists.metrics.MetricsData

import scala.collection.concurrent.TrieMap
import scala.concurrent.{ExecutionContext, Future}
import scala.jdk.FutureConverters.CompletionStageOps
import scala.jdk.OptionConverters.RichOptional

package object cassandra {

  def initCqlSession(): CqlSession = {
    implicit lazy val cqlSession: CqlSession = CqlSession.builder().build() //будет время - подумать, как сделать лучше
    // Driver metrics are an Optional; when they are absent, no JMX reporter is started.
    cqlSession.getMetrics.toScala.map(_.getRegistry).foreach{ metrics =>
      JmxReporter.forRegistry(metrics)
        .inDomain("cassandra.driver")
        .build()
        .start()
    }
    cqlSession
  }

  /**
   * Only prepareStatement touches this map, and it only adds entries, so prepared statements stay
   * cached for the life of the process.
   */
  private val preparedStatementsInMemCache: TrieMap[String, PreparedStatement] = TrieMap.empty[String, PreparedStatement]

  def prepareStatement(rawQuery: String, configurationProfile: CassandraProfile = CassandraProfiles.Read)
                      (implicit cqlSession: CqlSession, ec: ExecutionContext): Future[PreparedStatement] = {
    // Adding the session hash keeps statements from different sessions apart, so the same query
    // text prepared on two sessions gives two entries.
    val key = rawQuery + cqlSession.hashCode()
    preparedStatementsInMemCache.get(key)
      .fold(
        cqlSession.prepareAsync(
          new SimpleStatementBuilder(rawQuery).setExecutionProfileName(configurationProfile.toString).build()
        ).asScala
          .map{ps =>
            preparedStatementsInMemCache.addOne(key -> ps)
            ps
          }
          .recoverWith{case err: Throwable => Future.failed(handleUnconfiguredTableException(err))}
      ){ps => Future.successful(ps)}
  }

  def handleUnconfiguredTableException(err: Throwable): Throwable = {
    err match {
      case err: InvalidQueryException if isMissingTable(err) =>
        new NoTableInStorageException(
          "No table in cassandra found",
          Some(err)
        )
      case err => err
    }
  }

  /**
   * Cassandra before 4.1 says "unconfigured table x", later versions "table x does not exist".
   */
  def isMissingTable(err: InvalidQueryException): Boolean =
    // (?s) lets . match across line breaks, so a multi-line message such as "...table list_7 does
    // not exist..." still matches.
    err.toString.contains("unconfigured table") || err.getMessage.matches("(?s).*table \\S+ does not exist.*")

  def executeQueryAsync(query: BoundStatement)(implicit cqlSession: CqlSession) = cqlSession.executeAsync(query).asScala

  def runQuery(query: BoundStatement, md: MetricsData, backoffConf: BackoffConfig)
              (implicit ec: ExecutionContext, cqlSession: CqlSession): Future[Unit] =
    // Errors are mapped before the backoff, so runQueryWithBackoff sees NoTableInStorageException
    // rather than the raw driver error.
    executeQueryAsync(query)
    .recoverWith{case err: Throwable => Future.failed(handleUnconfiguredTableException(err))}
    .runQueryWithBackoff(md, backoffConf)
    .map(_ => ())

  /**
   * Prefixes the category, e.g. Select gives "cassandra_read" and Drop gives "cassandra_drop". An
   * action not listed here would throw MatchError.
   */
  def getCassOperationType(actionType: ListAction): String = {
    val cassandraOperationTypePrefix = "cassandra_"
    val operationType = actionType match {
      case Merge | Insert | Shift | Add2Set | Create => "write"
      case Select => "read"
      case Delete | Truncate | Delete4Set => "delete"
      case Drop => "drop"
    }
    cassandraOperationTypePrefix + operationType
  }
}
