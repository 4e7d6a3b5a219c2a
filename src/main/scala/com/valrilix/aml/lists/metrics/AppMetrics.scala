/*
 * Holds the application's Kamon counters and timers, created once when the object is first used,
 * for callers to increment or record.
 */
package com.valrilix.aml.lists.metrics

import kamon.Kamon

object AppMetrics {
  /**
   * Joined with an underscore to each metric suffix, e.g. ads_lists_writer_errors_total.
   */
  private val appMetricsPrefix = "ads_lists_writer"
  val writesCounter = Kamon.counter(s"${appMetricsPrefix}_cassandra_writes_total")
  val kafkaMessagesCounter = Kamon.counter(s"${appMetricsPrefix}_kafka_messages_total")
  val parsedMessagesCounter = Kamon.counter(s"${appMetricsPrefix}_kafka_parsed_messages_total")
  val errorsCounter = Kamon.counter(s"${appMetricsPrefix}_errors_total")
  val writesTimeouts = Kamon.timer(s"${appMetricsPrefix}_cassandra_timeouts")
  val writeCmdExecutionDelay = Kamon.timer(s"${appMetricsPrefix}_kafka_cass_timestamp_diff")
  val ephemeralWrites = Kamon.counter(s"${appMetricsPrefix}_cassandra_ephemeral_writes_total")
}
