/*
 * Serves read-only lookups on stored lists by putting a filter gate in front of ListsReaderDao.
 * Key reads and whole-list counts first run checkFilters, and a rejecting filter's exception
 * becomes the failed Future without any DAO call. check, getLuaSet and the set helpers build on
 * take, and getLuaSet decodes the stored string as a JSON object of String to Boolean. DAO
 * failures are logged and passed on as failed Futures.
 */
package com.valrilix.aml.lists.services

import com.valrilix.aml.lists.config.Resources
import com.valrilix.aml.lists.dao.ListsReaderDao
import com.valrilix.aml.lists.filters.MessageFilter
import com.typesafe.scalalogging.StrictLogging
import io.circe.parser

import scala.concurrent.{ExecutionContext, Future}

class ListReaderService(listsDao: ListsReaderDao, filters: Seq[MessageFilter])(
  implicit ec: ExecutionContext
) extends StrictLogging {
  def take(list: ListEntity, key: String): Future[Option[String]] = {
    logger.trace(s"take list=$list key=$key service")
    // Filters get the key wrapped in Option; a Left ends here as a failed Future and the DAO read
    // is skipped.
    checkFilters(Option(key), list.list) match {
      case Left(ex) => Future.failed(ex)
      case _ =>
        listsDao.read(list, key).recoverWith {
          case ex: Throwable =>
            logger.error(s"Can't get value for ($list:$key)", ex)
            Future.failed(ex)
        }
    }
  }

  def check(list: ListEntity, key: String): Future[Boolean] = {
    // True whenever take yields Some, whatever the stored content.
    this.take(list, key).map(_.isDefined)
  }

  def getLuaSet(list: ListEntity, key: String): Future[Option[Map[String, Boolean]]] = {
    this
      .take(list, key)
      .map {
        // A value that does not decode to a map of booleans is thrown, so the Future fails and
        // goes through the recoverWith below.
        _.map(parser.decode[Map[String, Boolean]]) match {
          case Some(Right(map)) =>
            Some(map)
          case Some(Left(ex)) =>
            logger.error(s"Key ($key) from ($list) does not contains json object", ex)
            throw ex
          case None => None
        }
      }
      .recoverWith {
        case ex: Throwable =>
          logger.error(s"Can't get value for set ($list:$key)", ex)
          Future.failed(ex)
      }
  }

  def checkInLuaSet(list: ListEntity, key: String, value: String): Future[Option[Boolean]] = {
    this.getLuaSet(list, key).map {
      _.map { map: Map[String, Boolean] =>
        // A match needs the key present and mapped to true: for {"a":true,"b":false}, value "b"
        // gives Some(false), and a missing list key gives None.
        map.exists { case (k, v) => k == value && v }
      }
    }
  }

  def countInLuaSet(list: ListEntity, key: String): Future[Option[Int]] = {
    logger.trace(s"sets count set=$list key=$key service")
    this.getLuaSet(list, key).map {
      // Counts only true entries, so that same map gives Some(1).
      _.map(_.count(_._2))
    }
  }

  def getCount(list: ListEntity): Future[Option[Long]] = {
    // Counts pass no key, so filters judge by list name alone.
    checkFilters(None, list.list) match {
      case Left(ex) => Future.failed(ex)
      case _ =>
        this.listsDao.count(list).recoverWith {
          case ex: Throwable =>
            logger.error(s"Error while counting $list", ex)
            Future.failed(ex)
        }
    }
  }

  def getCountApprox(list: ListEntity): Future[Option[Long]] = {
    checkFilters(None, list.list) match {
      case Left(ex) => Future.failed(ex)
      case _ =>
        this.listsDao.countApprox(list, Resources.approxCountProbesNum).recoverWith {
          case ex: Throwable =>
            logger.error(s"Error while approximate count for $list", ex)
            Future.failed(ex)
        }
    }

  }

  /**
   * The directory read does not go through checkFilters.
   */
  def getDirVersioned: Future[Seq[VersionedDirRow]] = {
    this.listsDao.directory.recoverWith {
      case ex: Throwable =>
        logger.error("Can't get lists directory", ex)
        Future.failed(ex)
    }
  }

  def takeWithTTL(list: ListEntity, key: String): Future[Option[TtlListRow]] = {

    checkFilters(Option(key), list.list) match {
      case Left(ex) => Future.failed(ex)
      case _ =>
        listsDao.readWithTTL(list, key).recoverWith {
          case ex: Throwable =>
            logger.error(s"Can't get value with TTL for ($list:$key)", ex)
            Future.failed(ex)
        }
    }
  }

  def checkFilters(key: Option[String], name: String): Either[Exception, Boolean] = {
    // Returns the first rejecting filter's Left; with no filters, or none rejecting, the result is
    // Right(true).
    filters
      .map(_.filter(key, name))
      .collectFirst {
        case Left(ex) => Left(ex)
      }
      .getOrElse(Right(true))
  }
}
