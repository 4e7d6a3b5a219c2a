/*
 * Reads application settings from the Typesafe Config loaded once when Conf is first used. Each
 * def re-reads that config on every call, so a missing or mistyped key throws only when its
 * accessor is called. Endpoints are built through getEndpoint. The four nested writer objects each
 * read a producer block holding a "kafka-clients" section and a "topic". Most keys sit under
 * "app", while the shutdown timings come from the root "akka" section.
 */
package com.valrilix.aml.dm.conf

import com.typesafe.config.ConfigFactory

import scala.jdk.CollectionConverters._
import scala.jdk.DurationConverters._

object Conf {

  val conf = ConfigFactory.load()
  val app = conf.getConfig("app")

  def httpEndpoint = getEndpoint(app, "http")

  def heartbeatEndpoint = getEndpoint(app, "heartbeat")

  def hbMaxConnections = app.getInt("heartbeat.maxConnections")

  def hbConnectionsBacklog = app.getInt("heartbeat.connectionsBacklog")

  def hbIdleTimeout = app.getDuration("heartbeat.idleTimeout").toScala

  def httpShutdownTimeout = conf.getDuration("akka.http-shutdown-timeout").toScala

  def pauseBetweenShutdownTasks = conf.getDuration("akka.pause-between-shutdown-tasks").toScala

  /**
   * Only one leading slash is dropped, so "/ready" becomes "ready" but "//ready" becomes "/ready".
   */
  def readinessPath = removeStartingSlash(app.getString("heartbeat.readiness-probe-path"))

  def destinations = app.getStringList("lists.destinations").asScala.toList

  private def removeStartingSlash(path: String) = if (path.startsWith("/")) path.drop(1) else path

  def scoringEndpoint = getEndpoint(app, "scoringEngine")

  object ListWriter {
    def writerProducerConfig = app.getConfig("lists.writer")

    /**
     * Builds a new mutable java.util.Map through getConfigObjectAsMap on every call.
     */
    def kafkaProps = writerProducerConfig.getConfigObjectAsMap("kafka-clients")

    def writerTopic = writerProducerConfig.getString("topic")
  }

  object AggregateWriter {
    def writerProducerConfig = app.getConfig("aggregates.writer")

    def kafkaProps = writerProducerConfig.getConfigObjectAsMap("kafka-clients")

    def writerTopic = writerProducerConfig.getString("topic")
  }

  object PostProcessing {
    def writerProducerConfig = app.getConfig("post-processing.writer")

    def kafkaProps = writerProducerConfig.getConfigObjectAsMap("kafka-clients")

    def writerTopic = writerProducerConfig.getString("topic")
  }

  object AlertWriter {
    def alertServiceProducerConfig = app.getConfig("alert.writer")

    def kafkaProps = alertServiceProducerConfig.getConfigObjectAsMap("kafka-clients")

    def writerTopic = alertServiceProducerConfig.getString("topic")
  }
}
