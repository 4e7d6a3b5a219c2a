/*
 * Turns Kafka records into list operations on ListsService. processRecord parses the record value;
 * a parse failure becomes a failed Future with a ParseException that quotes the raw value. A
 * parsed command goes, with the record timestamp, to process. process runs the MessageFilter
 * chain, counts the command in a metric tagged accepted or rejected, and then either fails with
 * the filter's exception or dispatches on the command subtype.
 */
package com.valrilix.aml.lists.router

import com.valrilix.aml.lists.domain.api.{ParseException, _}
import com.valrilix.aml.lists.metrics.AppMetrics
import com.valrilix.aml.lists.services.ListsService
import com.typesafe.scalalogging.StrictLogging
import org.apache.kafka.clients.consumer.ConsumerRecord

import scala.concurrent.duration._
import scala.concurrent.ExecutionContext
import scala.concurrent.Future
import scala.jdk.DurationConverters.ScalaDurationOps

class CommandRouterImpl(listsService: ListsService,
                        listeners: Seq[MessageFilter])
                       (implicit ec: ExecutionContext)
  extends CommandRouter[Unit] with StrictLogging {

  def process(cmd: Command, commandTs: Long): Future[Unit] = {
    val res = checkFilters(cmd) match {
      case Left(ex) =>
        AppMetrics.parsedMessagesCounter.withTag("is_accepted", false).increment()
        Future.failed(ex)

      case Right(_) =>
        AppMetrics.parsedMessagesCounter.withTag("is_accepted", true).increment()
        val future = cmd match {
          case insert: Insert => listsService.insert2list(insert)
          case shift: Shift => listsService.shift4list(shift)
          case mergeJson: MergeJson => listsService.mergeJson(mergeJson)
          case setAdd: SetAdd => listsService.addSetItem(setAdd)
          case deleteKey: DeleteKey => listsService.delete4key(deleteKey.delete)
          case setDelete: SetDelete => listsService.deleteSetItem(setDelete.deleteSetItem)
          case deleteList: DeleteList => listsService.delete4list(deleteList.delete)
          case truncateList: TruncateList => listsService.truncate4list(truncateList.truncate)
        }
        // delay between the command timestamp and its execution, capped at one hour
        future andThen { case _ =>
          // andThen fires on success and failure alike and leaves the service result unchanged;
          // for example, a record stamped two hours ago records 3,600,000 ms.
          AppMetrics.writeCmdExecutionDelay.withoutTags()
            .record((System.currentTimeMillis() - commandTs).min(1.hour.toMillis).millis.toJava)
        }
    }
    res
  }

  /**
   * The first Left in listener order is returned as it is; with no listeners, or none failing, the
   * result is Right(true).
   */
  def checkFilters(cmd: Command): Either[Exception, Boolean] = {
    listeners.map(l => l.filter(cmd)).collectFirst { case Left(ex) => Left(ex) }
      .getOrElse(Right(true))
  }

  override def processRecord(record: ConsumerRecord[String, String]): Future[Unit] = {
    parseCmd(record.value()) match {
      case Left(e) => Future.failed(new ParseException(s"Kafka msg parsing error: ${record.value}", e))
      case Right(x) => process(x, record.timestamp())
    }
  }
}
