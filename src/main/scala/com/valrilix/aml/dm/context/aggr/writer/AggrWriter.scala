/*
 * Contract for a stream sink that consumes aggregate requests.
 */
package com.valrilix.aml.dm.context.aggr.writer

import akka.NotUsed
import akka.stream.scaladsl.Sink

trait AggrWriter {
  def sink: Sink[AggregateRequest, NotUsed]
}
