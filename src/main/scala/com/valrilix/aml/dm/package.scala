package com.valrilix.aml

import akka.Done
import akka.actor.CoordinatedShutdown
import com.typesafe.scalalogging.StrictLogging

import scala.concurrent.duration._
import scala.concurrent.{Await, Future}
import scala.util.{Failure, Success, Try}

package object dm extends StrictLogging with AkkaContext {

  /**
   * Logs the failure, waits up to 10 seconds for the actor system to terminate, then exits with
   * status 1.
   */
  def tryOrExit[T](f: => T): T = Try(f) match {
    case Success(value) =>
      value
    case Failure(exception) =>
      logger.error(s"exception while initializing app", exception)
      Await.ready(system.terminate(), 10.seconds)
      System.exit(1)
      // Not reached, because System.exit does not return normally. It only satisfies the return
      // type.
      null.asInstanceOf[T]
  }

  /**
   * add task to graceful shutdown hook
   *
   * @param task     - code block to execute
   * @param phase    - shutdown phase from akka.actor.CoordinatedShutdown
   * @param taskName - task name for identification
   */
  def addToShutdownHook(task: => Unit, phase: String, taskName: String = "shutdown"): Unit = {
    // The by-name task runs only when its phase starts, as a Future on the implicit
    // executionContext. An exception fails that Future rather than escaping addTask.
    CoordinatedShutdown(system).addTask(phase, taskName) {
      () =>
        Future {
          task
          Done
        }
    }
  }

}
