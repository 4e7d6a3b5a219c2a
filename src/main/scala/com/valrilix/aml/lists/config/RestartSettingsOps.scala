/*
 * Builds Akka stream restart settings from the aml.stream-restart block of the actor system's
 * config, so backoff, jitter and the retry cap come from configuration. Each call re-reads that
 * block.
 */
package com.valrilix.aml.lists.config

import akka.actor.ActorSystem
import akka.event.Logging.ErrorLevel
import akka.stream.RestartSettings
import akka.stream.RestartSettings.LogSettings

import scala.jdk.DurationConverters._

object RestartSettingsOps {
  private val configPath = "aml.stream-restart"

  private val minBackoff: String = "min-backoff"
  private val maxBackoff: String = "max-backoff"
  private val randomFactor: String = "random-factor"
  private val maxRetries: String = "max-retries"

  /**
   * All four keys are required; both backoffs are read as Java durations and converted to Scala
   * ones, so "2s" becomes 2 seconds.
   */
  def restartSettingsFromConf(implicit actorSystem: ActorSystem): RestartSettings = {
    val conf = actorSystem.settings.config.getConfig(configPath)

    // max-backoff also serves as the window for the max-retries cap; failures log at ErrorLevel
    // from the first one.
    RestartSettings(
      conf.getDuration(minBackoff).toScala,
      conf.getDuration(maxBackoff).toScala,
      conf.getDouble(randomFactor)
    )
      .withLogSettings(LogSettings(ErrorLevel).withCriticalLogLevel(ErrorLevel, 1))
      .withMaxRestarts(
        conf.getInt(maxRetries),
        conf.getDuration(maxBackoff).toScala
      )
  }
}
