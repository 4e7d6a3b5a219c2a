/*
 * Builds the Cassandra request backoff settings (minimum delay, maximum delay, growth factor) from
 * the aml.cassandra-request-backoff config section.
 */
package com.valrilix.aml.lists.config

import scala.jdk.DurationConverters._
import scala.concurrent.duration.FiniteDuration

case class BackoffConfig private (minDelay:    FiniteDuration,
                                  maxDelay:    FiniteDuration,
                                  factor:      Double)

object BackoffConfig {

  def get(): BackoffConfig = {
    val backoffConf = conf.getConfig("aml.cassandra-request-backoff")

    // Config durations are converted to Scala durations, and a missing key makes the getter throw.
    BackoffConfig(
      backoffConf.getDuration("delay-min").toScala,
      backoffConf.getDuration("delay-max").toScala,
      backoffConf.getDouble("delay-factor")
    )
  }
}
