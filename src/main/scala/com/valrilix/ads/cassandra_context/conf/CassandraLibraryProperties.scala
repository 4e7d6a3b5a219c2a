/*
 * Loads configuration once, on first use of the object, and exposes the values the session and
 * metrics code read; a missing key throws then.
 */
package com.valrilix.ads.cassandra_context.conf

import java.time.Duration

import com.typesafe.config.{Config, ConfigFactory}

object CassandraLibraryProperties {
  /**
   * Environment overrides win over application.conf, then cass_reference.conf, then the default
   * load.
   */
  val config: Config = ConfigFactory.systemEnvironmentOverrides()
    .withFallback(ConfigFactory.defaultApplication())
    .resolve()
    .withFallback(ConfigFactory.load("cass_reference.conf"))
    .withFallback(ConfigFactory.load())

  val sessionName: String = config.getString("datastax-java-driver.basic.session-name")
  val enableMetrics: Boolean = config.getBoolean("cassandra-metrics.enable")
  val kamonScrapeInterval: Duration = config.getDuration("cassandra-metrics.refresh-interval")
}
