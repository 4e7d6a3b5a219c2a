package com.valrilix.aml.dm.common.kafka

import com.valrilix.aml.dm.metrics.Metrics._
import com.typesafe.scalalogging.StrictLogging
import org.apache.kafka.clients.producer.{Callback, KafkaProducer, ProducerRecord}

import scala.concurrent.{ExecutionContext, Future}

abstract class KafkaWriter[K, V](writerName: String, producer: KafkaProducer[K, V])(implicit ec: ExecutionContext)
  extends StrictLogging with AutoCloseable {

  /**
   * Only failures are logged and counted; meta can be null on error, hence the Option.
   */
  protected final val loggingCallback: Callback = (meta, e) => {
    if (e != null) {
      logger.error(s"Writer $writerName failed to write {}", Option(meta).toString, e)

      ERRORS_COUNTER
        .withTags(writerErrorTypeTag)
        .withTag(detailsTagName, writerName)
        .increment()
    }
  }

  /**
   * Blocks a thread of ec until the broker acknowledges, so the returned Future fails whenever the
   * send fails.
   */
  final def send(record: ProducerRecord[K, V], errorMessage: Option[String] = None): Future[Unit] = Future {
    // есть проблема с интерференцией типов из java и scala future.
    // точнее не совсем проблема, мы можем закинуть future from java into future from scala.
    // проблема в том, что ошибку эксепшн поймаем только мы, а внешний мир будет считать что все хорошо
    // Поэтому мы 1) форсим синхронную отправку - .get()
    //            2) ловим эксепшн и пробрасываем его наверх, чтобы внешний мир знал что все плохо
    producer.send(record, loggingCallback).get
  }.transform(
    _ => (),
    e => {logger.error(s"Writer $writerName failed to write to topic ${record.topic}", errorMessage, e); e}
  )

  /**
   * Flush first so records still buffered are sent before the producer shuts down.
   */
  override final def close(): Unit = {
    producer.flush()
    producer.close()
  }

}
