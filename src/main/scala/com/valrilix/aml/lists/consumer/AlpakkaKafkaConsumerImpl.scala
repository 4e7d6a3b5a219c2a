/*
 * Reads string records from a Kafka topic, passes each one to the command router and commits their
 * offsets in batches. The whole stream runs inside a restart-with-backoff source. Each new run
 * stores its consumer control in the shared reference, so callers can stop whichever consumer is
 * currently live. Parse, validation and destination errors are logged or counted and then skipped.
 * Any other error fails the stream, and the restart source then rebuilds it.
 */
package com.valrilix.aml.lists.consumer

import akka.NotUsed
import akka.actor.ActorSystem
import akka.kafka.ConsumerMessage._
import akka.kafka.scaladsl.Consumer.Control
import akka.kafka.scaladsl.{Committer, Consumer}
import akka.stream.Supervision.{Resume, Stop}
import akka.stream.scaladsl.{FlowWithContext, RestartSource, Source}
import akka.stream.{ActorAttributes, Attributes, RestartSettings, Supervision}
import com.valrilix.aml.lists.domain.api.{DestinationException, ParseException, ValidationException}
import com.valrilix.aml.lists.metrics.AppMetrics.{errorsCounter, kafkaMessagesCounter}
import com.valrilix.aml.lists.router.CommandRouter
import com.typesafe.config.Config
import com.typesafe.scalalogging.StrictLogging
import org.apache.kafka.common.errors.WakeupException
import org.apache.kafka.common.serialization.StringDeserializer

import java.util.concurrent.atomic.AtomicReference

class AlpakkaKafkaConsumerImpl(kafkaConfig: Config, router: CommandRouter[Unit])(
  implicit system: ActorSystem
) extends KafkaConsumer with StrictLogging {

  /**
   * Starts as a no-op control, so callers hold a usable value before the first run.
   */
  override val control: AtomicReference[Control] = new AtomicReference[Control](Consumer.NoopControl)

  override def start(topic: String, restartSettings: RestartSettings): Source[CommittableOffsetBatch, NotUsed] =
    RestartSource.onFailuresWithBackoff(restartSettings) { () =>
      Connector.getCommittableSource(topic, new StringDeserializer, new StringDeserializer)
        .asSourceWithContext { m => m.committableOffset }
        .mapMaterializedValue(c => control.set(c))
        .map { msg =>
          kafkaMessagesCounter.withoutTags().increment()
          msg.record
        }
        .mapAsync(1) { record =>
          logger.trace(s"Record received ${record.offset()} ${record.value}")
          router.processRecord(record)
        }
        .withAttributes(supervisionStrategy)
        .via(commitOffsetFlow(kafkaConfig.getLong("messagesBatchSizeToCommit")))
        .asSource
        .map(_._2)
    }

  private def supervisionStrategy: Attributes =
    ActorAttributes.supervisionStrategy {
      case ex: WakeupException      => Resume
      case ex: ParseException       =>
        errorsCounter.withTag("type", "parsing_kafka_record").increment()
        logger.error(ex.getMessage)
        Resume
      case ex: DestinationException => Resume
      case ex: ValidationException =>
        logger.error(ex.getMessage)
        Resume
      case ex =>
        logger.error("Unexpected exception", ex)
        Stop
    }

  private def commitOffsetFlow(messagesBatchSize: Long):
  FlowWithContext[Any, Committable, NotUsed, CommittableOffsetBatch, NotUsed] = {
    // Commit errors are counted and logged, then resumed, so one failed commit does not stop
    // consumption.
    val committerErrorsStrategy = ActorAttributes.supervisionStrategy { ex =>
      errorsCounter.withTag("type", "commit_error").increment()
      logger.error(s"Commit `Kafka Consumer` = ${ex.getMessage}")
      Supervision.Resume
    }

    Committer.flowWithOffsetContext(Connector.getCommitterSettings(messagesBatchSize))
      .withAttributes(committerErrorsStrategy)

  }
}
