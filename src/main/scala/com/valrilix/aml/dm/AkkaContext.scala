/*
 * Supplies one shared actor system and an execution context taken from its configured operation
 * dispatcher.
 */
package com.valrilix.aml.dm

import akka.actor.ActorSystem

import scala.concurrent.ExecutionContext

trait AkkaContext {
  implicit val system: ActorSystem = ActorSystem("decision-maker-facade")
  implicit val executionContext: ExecutionContext = system.dispatchers.lookup("akka.operation-dispatcher")
}
