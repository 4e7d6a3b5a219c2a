/*
 * Publishes aggregate requests to a Kafka topic as JSON. The stream sink turns each request into a
 * record and sends it with the inherited send, one at a time. Each record is keyed by an integer
 * hash of its message type and organisation. The companion reads topic and producer settings from
 * configuration, logs them and builds a producer whose serializers match the class's key and value
 * types.
 */
package com.valrilix.aml.dm.context.aggr.writer

import java.util

import akka.NotUsed
import akka.stream.scaladsl.{Flow, Keep, Sink}
import com.valrilix.aml.dm.common.kafka.{JsonSerializer, KafkaWriter}
import com.valrilix.aml.dm.conf.Conf
import com.typesafe.scalalogging.StrictLogging
import io.circe.Json
import io.circe.syntax._
import org.apache.kafka.clients.producer.{KafkaProducer, ProducerRecord}
import org.apache.kafka.common.serialization.IntegerSerializer

import scala.concurrent.ExecutionContext

class AggrWriterService(topic: String, producer: KafkaProducer[Integer, Json])
                       (implicit ec: ExecutionContext)
  extends KafkaWriter[Integer, Json]("aggregates_writer", producer)
    with AggrWriter
    with StrictLogging {

  import AggrWriterService._

  def createRecord(aggregateRequest: AggregateRequest): ProducerRecord[Integer, Json] = {
    val json = aggregateRequest.asJson
    // The same (messageTypeId, orgId) pair always hashes to the same key, so Kafka's key-based
    // partitioning keeps each pair's requests together in order.
    val key: Integer = PartitionKey(aggregateRequest.messageTypeId, aggregateRequest.orgId).hashCode()
    new ProducerRecord(topic, key, json)
  }

  override def sink: Sink[AggregateRequest, NotUsed] =
    // mapAsync(1) waits for each send to finish before the next, which preserves order and applies
    // backpressure. Keep.none discards Sink.ignore's completion future.
    Flow[AggregateRequest]
      .mapAsync(1)(message => send(createRecord(message)))
      .toMat(Sink.ignore)(Keep.none)
}

object AggrWriterService extends StrictLogging {

  case class PartitionKey(messageTypeId: String, orgId: Int)

  /**
   * Settings come from Conf by default; the Integer key serializer matches the key built in
   * createRecord.
   */
  def apply(topic: String = Conf.AggregateWriter.writerTopic,
            props: util.Map[String, AnyRef] = Conf.AggregateWriter.kafkaProps
           )(implicit ec: ExecutionContext) = {

    logger.info(s"Topic `Aggregates Writer Kafka` = $topic")
    logger.info(s"Use `Aggregates Writer Kafka` = ${props.get("bootstrap.servers")}")

    val producer = new KafkaProducer(props, new IntegerSerializer, new JsonSerializer)

    new AggrWriterService(topic, producer)
  }
}
