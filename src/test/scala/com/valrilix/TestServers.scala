package com.valrilix

import akka.actor.ActorSystem
import org.apache.kafka.clients.consumer.{ConsumerRecord, KafkaConsumer}
import org.apache.kafka.clients.producer.{KafkaProducer, ProducerRecord}
import org.apache.kafka.common.serialization.{StringDeserializer, StringSerializer}

import java.time.Duration
import java.util.Properties
import scala.concurrent.duration._
import scala.concurrent.{Await, Future}
import scala.jdk.CollectionConverters._

/** What the tests against the local Kafka and Cassandra (servers/servers.sh) share. */
object TestServers {
  implicit lazy val system: ActorSystem = ActorSystem("tests")

  /** Keeps this run's lists, topics and messages apart from earlier runs'. */
  val runId: String = System.currentTimeMillis().toString

  def await[T](f: Future[T]): T = Await.result(f, 30.seconds)

  /** Retries the check until it passes or the time is up. */
  def eventually[T](check: => T, timeout: FiniteDuration = 30.seconds): T = {
    val deadline = timeout.fromNow
    var result: Option[T] = None
    while (result.isEmpty) {
      try result = Some(check)
      catch { case e: Throwable if deadline.hasTimeLeft() => Thread.sleep(200) }
    }
    result.get
  }

  private lazy val producer = new KafkaProducer[String, String](
    Map[String, Object]("bootstrap.servers" -> "127.0.0.1:9092").asJava, new StringSerializer, new StringSerializer)

  def produce(topic: String, key: String, values: String*): Unit =
    values.foreach(v => producer.send(new ProducerRecord(topic, key, v)).get)

  /** Every record of the topic, read from its start, once one of them satisfies `until`. */
  def consume(topic: String, timeout: FiniteDuration = 30.seconds)(until: ConsumerRecord[String, String] => Boolean): Seq[ConsumerRecord[String, String]] = {
    val props = new Properties()
    props.put("bootstrap.servers", "127.0.0.1:9092")
    props.put("group.id", s"test-$topic-${System.nanoTime()}")
    props.put("auto.offset.reset", "earliest")
    val consumer = new KafkaConsumer[String, String](props, new StringDeserializer, new StringDeserializer)
    try {
      consumer.subscribe(java.util.List.of(topic))
      var records = Vector.empty[ConsumerRecord[String, String]]
      val deadline = timeout.fromNow
      while (!records.exists(until) && deadline.hasTimeLeft())
        records ++= consumer.poll(Duration.ofMillis(500)).asScala
      records
    } finally consumer.close()
  }
}
