/*
 * Serves the v2 lists routes under the path prefix /api/v2 on the reader endpoint's host and port.
 * start binds the server and returns the binding future. It also hooks that same future into
 * coordinated shutdown, so the listener is unbound when the actor system stops.
 */
package com.valrilix.aml.lists

import akka.Done
import akka.actor.{ActorSystem, CoordinatedShutdown}
import akka.http.scaladsl.Http
import akka.http.scaladsl.server.Directives._
import akka.http.scaladsl.server.Route
import com.valrilix.aml.lists.config.Resources._
import com.valrilix.aml.lists.web.ListsRouteV2

import com.typesafe.scalalogging.StrictLogging

import scala.concurrent.{ExecutionContext, Future}
import scala.concurrent.duration.DurationInt

class Api(listsV2: ListsRouteV2)(implicit system: ActorSystem) extends StrictLogging {

  private val apiRoutes: Route = pathPrefix("api") {
    pathPrefix("v2") {
      listsV2.route
    }
  }

  def start(implicit ec: ExecutionContext): Future[Http.ServerBinding] = {
    val binding = Http(system)
      .newServerAt(readerEndpoint.host, readerEndpoint.port)
      .bindFlow(apiRoutes)
    logger.info("Start `Lists Reader` endpoint")
    // Runs in the service-unbind phase, so the listener stops before later shutdown phases.
    // terminate gives in-flight requests up to 3 seconds. If binding failed, flatMap fails this
    // task's future.
    CoordinatedShutdown(system).addTask(CoordinatedShutdown.PhaseServiceUnbind, "http_shutdown") { () =>
      binding
        .flatMap(_.terminate(3.seconds))
        .map { _ =>
          logger.info("Stop `Lists Reader` endpoint")
          Done
        }
    }
    binding
  }

}
