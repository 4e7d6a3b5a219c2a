/*
 * Adds a timed extension to by-name blocks and futures, which measures how long they take with
 * Kamon timers.
 */
package com.valrilix.aml.dm.metrics

import kamon.metric.{Metric, Timer}

import scala.concurrent.{ExecutionContext, Future}

object KamonHelper {
  implicit class KamonMetricFunctionOps[R](f: => R) {
    def timed(timer: Metric.Timer): R = {
      // f is by-name, so the block runs only below, after the timer has started.
      val timerStarted = timer.withoutTags().start()
      val res = f
      timerStarted.stop()
      res
    }
  }

  implicit class KamonMetricFunctionFutureOps[R](f: => Future[R]) {
    /**
     * Takes the untagged instrument of the metric and delegates to the Timer overload.
     */
    def timed(timer: Metric.Timer)(implicit ec: ExecutionContext): Future[R] = timed(timer.withoutTags())
    def timed(timer: Timer)(implicit ec: ExecutionContext): Future[R] = {
      val timerStarted = timer.start()
      // stop the timer once the future completes, whether it succeeded or failed
      f andThen { case _ => timerStarted.stop() }
    }
  }
}
