/*
 * Defines a consumer that exposes its live stream control and a restartable source of committed
 * offset batches.
 */
package com.valrilix.aml.lists.consumer

import akka.NotUsed
import akka.kafka.ConsumerMessage._
import akka.kafka.scaladsl.Consumer
import akka.stream.RestartSettings
import akka.stream.scaladsl.Source

import java.util.concurrent.atomic.AtomicReference

trait KafkaConsumer {
  val control: AtomicReference[Consumer.Control]
  def start(topic: String, restartSettings: RestartSettings): Source[CommittableOffsetBatch, NotUsed]
}
