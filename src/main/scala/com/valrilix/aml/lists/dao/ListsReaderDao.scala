package com.valrilix.aml.lists.dao

import com.valrilix.aml.lists.services.{ListEntity, TtlListRow, VersionedDirRow}

import scala.concurrent.Future

/**
 * The lists reader's DAO: reads of list values, counts and the lists directory.
 */
trait ListsReaderDao {
  def read(list: ListEntity, key: String): Future[Option[String]]

  def count(list: ListEntity): Future[Option[Long]]

  def countApprox(list: ListEntity, probeBucketsNum: Int): Future[Option[Long]]

  def directory: Future[Seq[VersionedDirRow]]

  def readWithTTL(list: ListEntity, key: String): Future[Option[TtlListRow]]
}
