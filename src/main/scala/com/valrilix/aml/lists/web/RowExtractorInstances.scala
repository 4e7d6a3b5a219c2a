/*
 * Supplies the implicit RowExtractor instances, which are chosen by result type. Each single-row
 * extractor reads only the first row and yields None when the result is empty. The directory
 * extractor instead walks every page asynchronously and collects all rows.
 */
package com.valrilix.aml.lists.web

import com.datastax.oss.driver.api.core.cql.AsyncResultSet
import com.valrilix.aml.lists.services.{TtlListRow, VersionedDirRow}

import java.util.concurrent.{CompletableFuture, CompletionStage}
import scala.jdk.CollectionConverters._

object RowExtractorInstances {

  /**
   * `one()` returns null when no row is left, and Option turns that into None.
   */
  private def firstRow(resultSet: AsyncResultSet) = Option(resultSet.one())

  /**
   * Reads the column by the name "value", so the query must select a column with that name.
   */
  implicit val stringExtractor: RowExtractor[Option, String] = rs => firstRow(rs).map(_.getString("value"))

  /** The count of a `count(*)` row. */
  implicit val longExtractor: RowExtractor[Option, Long] = rs => firstRow(rs).map(_.getLong(0))

  /**
   * Needs both a "value" column and a "ttl" column in the selected row.
   */
  implicit val ttlRowExtractor: RowExtractor[Option, TtlListRow] =
    rs => firstRow(rs).map(row => TtlListRow(row.getString("value"), row.getInt("ttl")))

  /** Every row of the directory, over all pages. */
  implicit val directoryExtractor: RowExtractor[CompletionStage, Seq[VersionedDirRow]] = new RowExtractor[CompletionStage, Seq[VersionedDirRow]] {
    // Starts the page walk with an empty accumulator.
    override def getValue(resultSet: AsyncResultSet): CompletionStage[Seq[VersionedDirRow]] = readPages(resultSet, Vector.empty)

    // Appends the current page, then recurses on the next page. For example, pages of 100 and 30
    // rows complete with 130 rows in page order.
    private def readPages(resultSet: AsyncResultSet, acc: Vector[VersionedDirRow]): CompletionStage[Seq[VersionedDirRow]] = {
      val rows = acc ++ resultSet.currentPage().asScala.map { row =>
        VersionedDirRow(row.getString("name"), row.getString("tbl_id"), row.getInt("version"))
      }
      // `thenCompose` chains the fetch without blocking a thread while the next page loads.
      if (resultSet.hasMorePages) resultSet.fetchNextPage().thenCompose(next => readPages(next, rows))
      else CompletableFuture.completedFuture(rows)
    }
  }
}
