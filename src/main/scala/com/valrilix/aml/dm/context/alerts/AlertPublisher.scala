/*
 * Contract for a stream sink that consumes alerts.
 */
package com.valrilix.aml.dm.context.alerts

import akka.NotUsed
import akka.stream.scaladsl.Sink

trait AlertPublisher {
  def sink: Sink[AlertsProtocol.Alert, NotUsed]
}
