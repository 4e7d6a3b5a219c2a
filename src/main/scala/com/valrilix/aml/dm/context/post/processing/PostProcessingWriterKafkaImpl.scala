/*
 * Publishes post-processing commands to a Kafka topic as JSON. The companion builds a producer
 * with string keys and JSON values from configured properties, and the class exposes an Akka
 * Streams sink that encodes each command with circe and sends it through the inherited writer.
 */
package com.valrilix.aml.dm.context.post.processing

import java.util

import akka.NotUsed
import akka.stream.scaladsl.{Flow, Keep, Sink}
import com.valrilix.aml.dm.common.kafka.{JsonSerializer, KafkaWriter}
import com.valrilix.aml.dm.conf.Conf.{PostProcessing => Conf}
import com.typesafe.scalalogging.StrictLogging
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import org.apache.kafka.clients.producer.{KafkaProducer, ProducerRecord}
import org.apache.kafka.common.serialization.StringSerializer

import scala.concurrent.ExecutionContext

class PostProcessingWriterKafkaImpl(topic: String, producer: KafkaProducer[String, Json]
                                )(implicit ec: ExecutionContext)
  extends KafkaWriter[String, Json]("post_processing", producer) with PostProcessingWriter with StrictLogging {

  override def sink: Sink[PostProcessingCommand, NotUsed] =
Flow[PostProcessingCommand]
      .mapAsync(parallelism = 1){ e =>
        // The record carries no key, so the producer chooses the partition.
        send(new ProducerRecord(topic, PostProcessingWriterKafkaImpl.toJson(e)))
      }
      .toMat(Sink.ignore)(Keep.none)

}

object PostProcessingWriterKafkaImpl extends StrictLogging {

  /**
   * Topic and producer properties default to the post-processing configuration.
   */
  def apply(topic: String = Conf.writerTopic, props: util.Map[String, AnyRef] = Conf.kafkaProps
           )(implicit ec: ExecutionContext): PostProcessingWriterKafkaImpl = {
    logger.info(s"Topic `PostProcCommandWriter Kafka` = ${topic}")
    val producer = new KafkaProducer[String, Json](props, new StringSerializer, new JsonSerializer)
    new PostProcessingWriterKafkaImpl(topic, producer)
  }

  /**
   * Encoding relies on circe's automatically derived encoder for the command type.
   */
  def toJson(command: PostProcessingCommand): Json = {
    command.asJson
  }

}
