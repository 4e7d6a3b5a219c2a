/*
 * Starts a heartbeat HTTP server; the future completes with its binding.
 */
package com.valrilix.aml.lists

import akka.http.scaladsl.Http

import scala.concurrent.Future

trait Heartbeat {
  def start(): Future[Http.ServerBinding]
}
