/*
 * Reads list contents, counts and the versioned list directory from Cassandra. Each per-list
 * method maps the ListEntity to a table id through ListIdEvaluator, fills a query template from
 * Queries with that id, prepares it through CassandraHelper, then binds and runs it under a read
 * profile. Results go through tickCounters, which counts successes, tags queries for absent lists
 * and wraps other failures in StorageException. countApprox instead counts a sample of token
 * ranges and extrapolates, handling its own failures.
 */
package com.valrilix.aml.lists.dao.impl.cassandra

import com.valrilix.aml.lists.dao.ListsReaderDao
import com.valrilix.aml.lists.enums.CassandraProfiles.HeavyRead
import com.valrilix.aml.lists.enums.CassandraProfiles.PlainRead
import com.valrilix.aml.lists.enums.OperationTypes._
import com.valrilix.aml.lists.exceptions.NoListInStorage
import com.valrilix.aml.lists.exceptions.StorageException
import com.valrilix.aml.lists.services.ListEntity
import com.valrilix.aml.lists.services.ListIdEvaluator
import com.valrilix.aml.lists.services.TtlListRow
import com.valrilix.aml.lists.services.VersionedDirRow
import com.valrilix.aml.lists.web.RowExtractorInstances._
import com.typesafe.scalalogging.StrictLogging
import kamon.Kamon

import scala.concurrent.ExecutionContext
import scala.concurrent.Future

class ListsDaoImpl (
  listIdEvaluator: ListIdEvaluator,
  cassHelper: CassandraHelper,
  approxCounterHelper: ApproxCounterHelper
)(implicit ec: ExecutionContext) extends ListsReaderDao with StrictLogging {

  private val successCounter = Kamon.counter("aml_lists_reader_cassandra_success_total").withoutTags()
  private val errorsCounter = Kamon.counter("aml_lists_reader_cassandra_errors_total").withoutTags()
  /**
   * Tagged per call with the list name and version, so each absent list gets its own series,
   * unlike the untagged success and error counters.
   */
  private val notExistentListsQueryCounter = Kamon.counter("aml_lists_reader_not_existent_list_queries_total")

  override def read(list: ListEntity, key: String): Future[Option[String]] = {
    logger.trace(s"read set=$list key=$key dao")
    // The id replaces %s in the template, so the query targets table list_<id>.
    val tblId = listIdEvaluator.getListId(list)
    val res = for {
      ps <- cassHelper.prepareStatement(Queries.readValues.format(tblId))
      res <- cassHelper.getString(
        ps.bind(key),
        Read.toString,
        PlainRead
      )
    } yield res
    res.tickCounters(list)
  }

  override def count(list: ListEntity): Future[Option[Long]] = {
    val tblId = listIdEvaluator.getListId(list)
    val res = for {
      ps <- cassHelper.prepareStatement(Queries.countValues.format(tblId))
      // No values are bound because the full count has no placeholders; HeavyRead is used since it
      // scans the whole table.
      res <- cassHelper.getLong(ps.bind(),
        Count.toString,
        HeavyRead
      )
    } yield res
    res.tickCounters(list)
  }

  override def countApprox(list: ListEntity, probeBucketsNum: Int): Future[Option[Long]] = {
    val tblId = listIdEvaluator.getListId(list)
    val preparedStmt = cassHelper.prepareStatement(Queries.countValuesByToken.format(tblId))
    // Each bucket is a pair bound as a token range, exclusive below and inclusive above; values
    // are boxed to java.lang.Long for the driver.
    val buckets = approxCounterHelper.getProbesBuckets(probeBucketsNum)
    logger.debug("Before future sequence")
    val result = for {
      ps <- preparedStmt
      // Runs every bucket query at once; if any one fails, the whole result fails.
      results <- Future
        .traverse(buckets)(
          bucket => cassHelper.getLong(
            ps.bind(bucket._1.toLong: java.lang.Long, bucket._2.toLong: java.lang.Long),
            CountApprox.toString,
            HeavyRead
          )
            .map(_.getOrElse(
              {
                throw new RuntimeException("Some of the count approx sub-queries returned null")
              }))
        )
    } yield {
      // The sum is multiplied before dividing, in Long, so only the result truncates: sum 10 over 3
      // probes with 100 buckets gives 333. Zero probes throws ArithmeticException, reported as
      // StorageException.
      successCounter.increment()
      // extrapolate the sampled buckets' average count to all token buckets
      Some(results.sum * approxCounterHelper.tokenBucketsNum / probeBucketsNum)
    }

    // Unlike tickCounters, an absent list yields a successful None here rather than a failure.
    result recover {
      case ex: NoListInStorage =>
        notExistentListsQueryCounter.withTag("list", s"${list.list}_${list.getVersion}").increment()
        None
      case ex: Throwable =>
        errorsCounter.increment()
        throw new StorageException(cause = Some(ex))
    }
  }

  override def directory: Future[Seq[VersionedDirRow]] = {
    // The directory is not tied to a list, so there is no missing-list tagging; every failure
    // becomes StorageException.
    cassHelper.prepareStatement( Queries.readDir).flatMap( ps =>
      cassHelper.getDirectory(
        ps.bind(),
        Directory.toString,
        HeavyRead
      )
    ).map { r => successCounter.increment(); r }
      .recover { case ex =>
        errorsCounter.increment()
        throw new StorageException(cause = Some(ex))
      }
  }

  override def readWithTTL(list: ListEntity, key: String): Future[Option[TtlListRow]] = {
    val tblId = listIdEvaluator.getListId(list)
    val res = for {
      ps <- cassHelper.prepareStatement(Queries.readValueTTL.format(tblId))
      res <- cassHelper.readWithTTL(
        ps.bind(key),
        ReadTtl.toString,
        PlainRead
      )
    } yield res
    res.tickCounters(list)
  }

  /**
   * Adds metric handling to any Future produced in this DAO, sharing the class's counters.
   */
  implicit class MetricIncrement[T](val expr: Future[T]) {

    def tickCounters(list: ListEntity): Future[T] = expr.map { r =>
      successCounter.increment();
      r
    }.recoverWith {
      // NoListInStorage stays unwrapped, so callers can tell an absent list from a storage error.
      case ex: NoListInStorage =>
        notExistentListsQueryCounter.withTag("list", s"${list.list}_${list.getVersion}").increment()
        Future.failed(ex)
      case ex: Throwable =>
        errorsCounter.increment()
        Future.failed(new StorageException(cause = Some(ex)))
    }
  }
}
