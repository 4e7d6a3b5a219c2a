/*
 * Builds a driver session from the library's merged configuration and, when enabled, links its
 * metric registry to Kamon or JMX. getCqlSession creates the session and attaches a
 * MetricsListener that feeds a KamonCassMetricRecorder; startJmxReporter can then be called on the
 * same session.
 */
package com.valrilix.ads.cassandra_context

import com.codahale.metrics.jmx.JmxReporter
import com.datastax.oss.driver.api.core.CqlSession
import com.datastax.oss.driver.api.core.config.DriverConfigLoader
import com.valrilix.ads.cassandra_context.conf.CassandraLibraryProperties.{config, enableMetrics, kamonScrapeInterval, sessionName}
import com.valrilix.ads.cassandra_context.metrics.{KamonCassMetricRecorder, MetricsListener}
import com.typesafe.config.ConfigRenderOptions

import scala.jdk.OptionConverters.RichOptional

trait CassandraContext {

  def getCqlSession: CqlSession = {
    // The whole merged config is rendered to a compact string for the driver, so its
    // datastax-java-driver section comes from the same sources as the library's own settings.
    val session = CqlSession
      .builder
      .withConfigLoader(
        DriverConfigLoader.fromString(config.root.render(ConfigRenderOptions.concise()))
      )
      .build

    if (enableMetrics) {
      val metricsOpt = session.getMetrics.toScala
      metricsOpt.foreach { metrics =>
        metrics.getRegistry.addListener(new MetricsListener(sessionName, new KamonCassMetricRecorder(kamonScrapeInterval)))
      }
    }

    session
  }

  /**
   * Returns None when the session has no metrics, else the started reporter, to be closed with the
   * session.
   */
  def startJmxReporter(session: CqlSession): Option[JmxReporter] = session.getMetrics.toScala.map { metrics =>
    val reporter = JmxReporter
      .forRegistry(metrics.getRegistry)
      .inDomain("cassandra.driver")
      .build
    reporter.start()
    reporter
  }
}
