/*
 * Publishes batches of list commands to one Kafka topic as JSON strings. The sink flattens each
 * batch and sends the commands one at a time through the inherited send. Each record is keyed by
 * the command's list name, and a fixed destinations array is added to its body. The companion
 * object builds the string producer from configuration.
 */
package com.valrilix.aml.dm.context.lists

import java.util

import akka.NotUsed
import akka.stream.scaladsl.{Flow, Keep, Sink}
import com.valrilix.aml.dm.common.kafka.KafkaWriter
import com.valrilix.aml.dm.conf.Conf
import com.valrilix.aml.dm.engine.ListCommand
import com.typesafe.scalalogging.StrictLogging
import io.circe.{Json, JsonObject}
import io.circe.syntax._
import org.apache.kafka.clients.producer.{KafkaProducer, ProducerRecord}
import org.apache.kafka.common.serialization.StringSerializer

import scala.collection.immutable.Seq
import scala.concurrent.{ExecutionContext, Future}

class ListsWriter(topic: String,
                  producer: KafkaProducer[String, String],
                  destinations: Seq[String])
                 (implicit ec: ExecutionContext)
  extends KafkaWriter[String, String]("list_writer", producer) with ListWriter {

  private val destinationField: Json = Json.fromJsonObject(JsonObject("destinations" -> destinations.asJson))

  def sink: Sink[Seq[ListCommand], NotUsed] = {
    Flow[Seq[ListCommand]].mapConcat {
      commands: Seq[ListCommand] =>
        commands
    }.mapAsync(1) { command: ListCommand =>
      sendCommand(command)
    }.toMat(Sink.ignore)(Keep.none)
  }

  private[lists] final def sendCommand(command: ListCommand): Future[Unit] = {
    val errorMessage = s"Error in produce `${command.getClass.getName}` command in `ListsWriter`"
    val record: ProducerRecord[String, String] = createRecord(command)
    send(record, Some(errorMessage))
  }

  private[lists] def createRecord(command: ListCommand): ProducerRecord[String, String] = {
    // Keying by list name puts every command for one list in the same partition under Kafka's
    // default partitioner.
    val key: String = command.entity.list
    val enrichedWithDestination: Json = addDestination(command.asJson)
    new ProducerRecord[String, String](topic, key, enrichedWithDestination.noSpaces)
  }

  private[lists] def addDestination(json: Json): Json = {
    // The right side wins when keys clash, so any destinations key already in the command JSON is
    // replaced; a non-object command yields only the destinations object.
    json deepMerge destinationField
  }
}

object ListsWriter extends StrictLogging {

  def apply(destinations: Seq[String], topic: String = Conf.ListWriter.writerTopic,
            props: util.Map[String, Object] = Conf.ListWriter.kafkaProps)
           (implicit ec: ExecutionContext): ListsWriter = {
    logger.info("Topic `ListsWriter` = {}", topic)
    logger.info("Use `ListsWriter` = {}", props.get("bootstrap.servers"))
    val producer = new KafkaProducer[String, String](props, new StringSerializer, new StringSerializer)
    new ListsWriter(topic, producer, destinations)
  }
}
