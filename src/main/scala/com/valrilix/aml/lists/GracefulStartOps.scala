/*
 * Runs an initialization block and returns its value; if it throws non-fatally, it logs the error,
 * gives the actor system up to ten seconds to terminate, and exits with status 1.
 */
package com.valrilix.aml.lists

import akka.actor.ActorSystem
import com.typesafe.scalalogging.StrictLogging

import scala.concurrent.Await
import scala.concurrent.duration._
import scala.util.{Failure, Success, Try}

object GracefulStartOps extends StrictLogging {

  def tryInitOrExit[T](f: => T)(implicit system: ActorSystem): T = Try(f) match {
    case Success(value) =>
      value
    case Failure(exception) =>
      logger.error("exception while initializing app", exception)
      Await.ready(system.terminate(), 10.seconds)
      System.exit(1)
      // Unreachable after System.exit; this only gives the failure branch the type T.
      null.asInstanceOf[T]
  }
}
