/*
 * Provides an implicit "lists-writer" ActorSystem and Cassandra dispatcher, plus an operation
 * dispatcher and the system default, to any mixing class.
 */
package com.valrilix.aml.lists.context

import akka.actor.ActorSystem

import scala.concurrent.ExecutionContext

trait AkkaContext {
  implicit val system: ActorSystem = ActorSystem("lists-writer")
  implicit val dispatcher: ExecutionContext = system.dispatchers.lookup("akka.cassandra-dispatcher")
  val operationDispatcher: ExecutionContext = system.dispatchers.lookup("akka.operation-dispatcher")
  def defaultDispatcher: ExecutionContext = system.dispatcher
}
