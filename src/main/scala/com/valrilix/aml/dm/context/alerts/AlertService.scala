/*
 * Writes alerts as JSON to a main Kafka topic and fans each alert out to its subscriber topics.
 * The sink sends to the main topic first. Only after that send completes, whether it succeeds or
 * fails, does it send to the other subscribers. The stream waits only on the main send; subscriber
 * sends are started but not awaited. The companion builds a String-keyed producer from configured
 * properties.
 */
package com.valrilix.aml.dm.context.alerts

import java.util

import akka.NotUsed
import akka.stream.scaladsl.{Flow, Keep, Sink}
import com.valrilix.aml.dm.common.kafka.{JsonSerializer, KafkaWriter}
import com.valrilix.aml.dm.conf.Conf
import com.valrilix.aml.dm.context.alerts.AlertsProtocol.Alert
import com.typesafe.scalalogging.StrictLogging
import io.circe.Json
import io.circe.syntax._
import org.apache.kafka.clients.producer.{KafkaProducer, ProducerRecord}
import org.apache.kafka.common.serialization.StringSerializer

import scala.concurrent.ExecutionContext

class AlertService(producer: KafkaProducer[String, Json], alertTopic: String)
                  (implicit ec: ExecutionContext)
  extends KafkaWriter[String, Json]("alert_writer", producer)
    with AlertPublisher
    with StrictLogging {

  override def sink: Sink[AlertsProtocol.Alert, NotUsed] =
    Flow[Alert]
      .mapAsync(1) { alert =>
        // These records carry no key. andThen keeps the main send's result, so a subscriber send
        // never holds up or fails the stream.
        send(new ProducerRecord(alertTopic, alert.asJson))
          .andThen { _ =>
            // also deliver the alert to each subscriber topic other than the main one
            alert.subscribers.foreach { sub =>
              // Skipping the main topic avoids a second copy there. A topic repeated in
              // subscribers is sent once per entry.
              if (sub != alertTopic) {
                send(new ProducerRecord(sub, alert.asJson))
              }
            }
          }
      }.toMat(Sink.ignore)(Keep.none)
}

object AlertService extends StrictLogging {

  def apply(props: util.Map[String, AnyRef] = Conf.AlertWriter.kafkaProps,
            topic: String = Conf.AlertWriter.writerTopic)
           (implicit ec: ExecutionContext) = {
    logger.info(s"Use `Alert kafka` = ${props.get("bootstrap.servers")}")
    val producer = new KafkaProducer(props, new StringSerializer, new JsonSerializer)
    new AlertService(producer, topic)
  }
}
