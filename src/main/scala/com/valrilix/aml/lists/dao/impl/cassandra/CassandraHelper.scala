/*
 * Wraps a CqlSession to prepare CQL statements through a per-instance cache and to run bound
 * statements asynchronously, turning each result set into a typed value through an implicit
 * RowExtractor. Every typed reader goes through runQuery. runQuery times each attempt in Kamon and
 * sends the statement as idempotent under the requested execution profile. It turns missing-table
 * errors into NoListInStorage and retries a timeout or no-node failure under the PlainReadRetry
 * profile.
 */
package com.valrilix.aml.lists.dao.impl.cassandra

import com.datastax.oss.driver.api.core.cql._
import com.datastax.oss.driver.api.core.servererrors.InvalidQueryException
import com.datastax.oss.driver.api.core.{CqlSession, DriverTimeoutException, NoNodeAvailableException}
import com.valrilix.aml.lists.enums.CassandraProfiles
import com.valrilix.aml.lists.enums.CassandraProfiles.CassandraProfile
import com.valrilix.aml.lists.exceptions.NoListInStorage
import com.valrilix.aml.lists.services.{TtlListRow, VersionedDirRow}
import com.valrilix.aml.lists.web.RowExtractor
import com.typesafe.scalalogging.StrictLogging
import kamon.Kamon

import java.util.concurrent.CompletionStage
import scala.collection.concurrent.TrieMap
import scala.jdk.FutureConverters._
import scala.concurrent.{ExecutionContext, Future}

class CassandraHelper(cqlSession: CqlSession)(implicit ec: ExecutionContext) extends StrictLogging {

  final private val MAX_RETRIES = 1

  /**
   * A concurrent map, because entries are added from future callbacks. Two callers that miss at
   * the same moment both prepare the query, and the later result replaces the earlier one.
   */
  private val cqlStatementCache: collection.mutable.Map[String, PreparedStatement] = TrieMap[String, PreparedStatement]()

  private val cassTimeoutMetrics = Kamon.timer("aml_lists_reader_cassandra_timeouts")
  private val requestRetriesCounter = Kamon.counter("aml_lists_reader_cassandra_request_retries")

  def prepareStatement(rawQuery: String): Future[PreparedStatement] = {
    logger.trace(s"prepare stmt $rawQuery")
    val key = s"$rawQuery${cqlSession.hashCode()}"
    // A cache hit returns at once as a completed future. A miss prepares asynchronously and caches
    // only a successful result, so a failed prepare is tried again on the next call.
    cqlStatementCache
      .get(key)
      .fold(
        cqlSession
          .prepareAsync(new SimpleStatementBuilder(rawQuery).build())
          .asScala
          .transform(
            ps => {
              cqlStatementCache.addOne((key, ps))
              ps
            },
            {
              // When isMissingTable holds, the failure becomes NoListInStorage. Any other
              // exception passes through unchanged.
              case exception: InvalidQueryException if isMissingTable(exception) =>
                NoListInStorage("No table in cassandra found", Some(exception))
              case exception => exception
            }
          )
      )(Future.successful)
  }

  private[cassandra] def getString(statement: BoundStatement, operationType: String, profile: CassandraProfile)(implicit re: RowExtractor[Option, String]): Future[Option[String]] =
    runQuery(statement, operationType, profile).map(re.getValue)

  def getLong(statement: BoundStatement, operationType: String, profile: CassandraProfile)(implicit re: RowExtractor[Option, Long]): Future[Option[Long]] =
    runQuery(statement, operationType, profile).map(re.getValue)

  private[cassandra] def getDirectory(statement: BoundStatement, operationType: String, profile: CassandraProfile)(implicit re: RowExtractor[CompletionStage, Seq[VersionedDirRow]]): Future[Seq[VersionedDirRow]] =
    // This extractor yields a CompletionStage instead of an Option, so its result is converted and
    // flatMapped rather than mapped.
    runQuery(statement, operationType, profile).flatMap(v => re.getValue(v).asScala)

  private[cassandra] def readWithTTL(statement: BoundStatement, operationType: String, profile: CassandraProfile)(implicit re: RowExtractor[Option, TtlListRow]): Future[Option[TtlListRow]] =
    runQuery(statement, operationType, profile).map(v => re.getValue(v))

  private def runQuery(statement: BoundStatement, operationType: String, profile: CassandraProfile, retryCount: Int = 0): Future[AsyncResultSet] = {
    logger.trace(s"run query $operationType")
    val timeoutWithQueryTag = cassTimeoutMetrics.withTag("query", operationType)
    // The first attempt carries only the query tag. Retries add a retry_count tag, so their
    // timings land in a separate series.
    val timer = (
        if(retryCount == 0) timeoutWithQueryTag
        else timeoutWithQueryTag.withTag("retry_count", retryCount.toString)
      ).start() //todo should we have separate metric for retries?
    cqlSession.executeAsync(statement.setExecutionProfileName(profile.toString).setIdempotent(true))
      .asScala
      .andThen(_ => timer.stop())
      .recoverWith {
        case ex: InvalidQueryException if isMissingTable(ex) =>
          Future.failed(NoListInStorage("No table in cassandra found", Some(ex)))
        // With MAX_RETRIES = 1, a failure at retryCount 0 is retried with count 1. A second
        // failure at count 1 fails the check 1 < 1 and falls through to the last case.
        case ex@(_: DriverTimeoutException | _: NoNodeAvailableException) if retryCount < MAX_RETRIES =>
          val nextRetryNumber = retryCount+1
          logger.warn(s"Retrying operation $operationType, retry #$nextRetryNumber")
          requestRetriesCounter.withTag("retry_count", nextRetryNumber).increment()
          // The retry always uses PlainReadRetry, whatever profile the caller passed.
          runQuery(statement, operationType, CassandraProfiles.PlainReadRetry, nextRetryNumber)
        case ex: Throwable => Future.failed(ex)
      }
  }
}
