package com.valrilix.aml.lists.router

import org.apache.kafka.clients.consumer.ConsumerRecord

import scala.concurrent.Future

/**
 * Entry point for consumed records; callers learn the outcome only through the returned Future.
 */
trait CommandRouter[T] {

  /**
    * Parse record value as [[com.valrilix.aml.lists.domain.api.Command API Command]]
    * and process it.
    *
    * @param record received kafka message to parse and process
    * @return [[Future]] of some result
    */
  def processRecord(record: ConsumerRecord[String, String]): Future[T]

}
