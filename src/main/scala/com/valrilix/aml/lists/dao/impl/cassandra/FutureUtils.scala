/*
 * Adds retrying with a growing delay, plus timing and counter metrics, to a by-name Cassandra
 * query future. runQueryWithBackoff starts the recursion at the configured minimum delay. Each
 * attempt evaluates the by-name future again, so a retry sends a fresh query instead of reusing
 * the failed one. Driver timeouts and all-nodes failures wait and then retry with the delay
 * multiplied by the factor and capped at the maximum. A DomainException passes through unchanged
 * and any other error is wrapped. When the whole chain settles, the error counter is ticked, or,
 * for non-select actions, the write counter.
 */
package com.valrilix.aml.lists.dao.impl.cassandra

import com.datastax.oss.driver.api.core.cql.AsyncResultSet
import com.datastax.oss.driver.api.core.servererrors.WriteTimeoutException
import com.datastax.oss.driver.api.core.AllNodesFailedException
import com.datastax.oss.driver.api.core.DriverTimeoutException
import com.valrilix.aml.lists.config.BackoffConfig
import com.valrilix.aml.lists.enums.ListsActionTypes
import com.valrilix.aml.lists.exceptions.DomainException
import com.valrilix.aml.lists.metrics.AppMetrics
import com.valrilix.aml.lists.metrics.MetricsData
import com.typesafe.scalalogging.StrictLogging
import kamon.metric.Timer
import net.logstash.logback.marker.Markers.appendEntries

import scala.concurrent.duration._
import scala.concurrent.ExecutionContext
import scala.concurrent.Future
import scala.jdk.CollectionConverters._
import scala.util.Failure
import scala.util.Success
import scala.util.Try

object FutureUtils extends StrictLogging {

  implicit class FutureExt(f: => Future[AsyncResultSet])
                          (implicit ec: ExecutionContext) {

    private[cassandra] def runQueryWithBackoff(metricsData: MetricsData,
                                               backoffConfig: BackoffConfig): Future[AsyncResultSet] = {
      runQueryRec(metricsData, backoffConfig, backoffConfig.minDelay)
        .transform(res => tickCassOpMetrics(res, metricsData, getCassOperationType(metricsData.actionType)))
    }

    protected def runQueryRec(metricsData: MetricsData,
                              backoffConfig: BackoffConfig,
                              currentDelay: FiniteDuration,
                              attempt: Int = 0): Future[AsyncResultSet] = {
      // A new timer is started for each attempt, so it measures only that attempt and is stopped
      // when its future completes, whether it succeeds or fails.
      val timer: Timer.Started =
        AppMetrics.writesTimeouts.withTag("operation_type", metricsData.actionType.toString)
          .withTag("list", metricsData.list)
          .start()

      val requestDetails: java.util.Map[String, String] = Map("list" -> metricsData.list, "op" -> metricsData.actionType.toString).asJava
      f.andThen(_ => timer.stop())
        .recoverWith {
          case e: DomainException => Future.failed(e)
          case e@(_: AllNodesFailedException | _: DriverTimeoutException | _: WriteTimeoutException) =>
            // Example: with minDelay 100 ms, factor 2 and maxDelay 1000 ms, the waits are 200,
            // 400, 800, 1000, 1000 ms, so even the first wait is one step above minDelay.
            val newDelay: FiniteDuration = getDelay(currentDelay, backoffConfig.maxDelay, backoffConfig.factor)
            if (newDelay.toMillis <= backoffConfig.maxDelay.toMillis) {
              logger.warn(appendEntries(requestDetails),
                s"Error querying cass: ${e.getMessage}. Going to sleep ${newDelay.toMillis} ms before new try", e)
            } else logger.error(appendEntries(requestDetails),
              s"Error querying cass: ${e.getMessage}. Going to sleep ${newDelay.toMillis} ms before new try. Max delay ${backoffConfig.maxDelay.toMillis} ms exceeded.", e)

            // The sleep blocks a thread of the implicit ExecutionContext for the whole delay.
            Future {
              Thread.sleep(newDelay.toMillis)
            }.flatMap(_ => {
              logger.warn(appendEntries(requestDetails), s"Retrying query, attempt #${attempt + 1}")
              runQueryRec(metricsData, backoffConfig, newDelay, attempt + 1)
            })
          // The caller then sees a RuntimeException carrying the list and op details, with the
          // driver error as its cause.
          case e => Future.failed(new RuntimeException(s"Unknown error while querying cass, $requestDetails", e))
        }
    }

    /**
     * Returns the Try unchanged, so the metrics never alter the outcome the caller sees.
     */
    private def tickCassOpMetrics[T](futureRes: Try[T], metricsData: MetricsData, cassOp: String): Try[T] =
      futureRes match {
        case failure@Failure(_) =>
          AppMetrics.errorsCounter
            .withTag("type", cassOp)
            .increment()
          failure
        case success@Success(_) =>
          if (metricsData.actionType != ListsActionTypes.Select)
            AppMetrics.writesCounter
              .withTag("actionType", metricsData.actionType.toString)
              .withTag("listName", metricsData.list)
              .increment()
          success
      }

    private def getDelay(currentDelay: FiniteDuration, maxDelay: FiniteDuration, factor: Double): FiniteDuration =
      (currentDelay.toMillis * factor).min(maxDelay.toMillis).millis
  }

}
