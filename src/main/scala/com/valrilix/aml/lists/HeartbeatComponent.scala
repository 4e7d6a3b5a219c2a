/*
 * Serves Kubernetes-style readiness and liveness probes on a separate, deliberately small HTTP
 * server. Readiness answers 503 while the Cassandra session's metadata lists no nodes, and 200
 * otherwise. Liveness always answers 200. Any other method or path gets 404. Like the main API,
 * the binding is unbound in the service-unbind phase of coordinated shutdown.
 */
package com.valrilix.aml.lists

import akka.Done
import akka.actor.{ActorSystem, CoordinatedShutdown}
import akka.http.scaladsl.Http
import akka.http.scaladsl.model.{HttpMethods, HttpRequest, HttpResponse, StatusCodes, Uri}
import akka.stream.scaladsl.Flow
import com.datastax.oss.driver.api.core.CqlSession
import com.typesafe.scalalogging.StrictLogging

import scala.concurrent.duration.DurationInt
import scala.concurrent.{ExecutionContext, Future}
import com.valrilix.aml.lists.config.Resources.heartbeatEndpoint

class HeartbeatComponent()(implicit system: ActorSystem, dispatcher: ExecutionContext) extends StrictLogging {

  def start(cqlSession: CqlSession): Future[Http.ServerBinding] = {
    val binding = Http(system)
      .newServerAt(heartbeatEndpoint.host, heartbeatEndpoint.port)
      .adaptSettings { settings =>
        settings
          .withMaxConnections(4)
          .withBacklog(2)
          .withTimeouts(settings.timeouts.withIdleTimeout(1.second))
      }
      .bindFlow(Flow[HttpRequest].map {
        case HttpRequest(HttpMethods.GET, Uri.Path("/readiness"), _, _, _) =>
          // The metadata is read on every probe. An empty node map means the driver currently
          // knows no Cassandra node, so the service reports itself not ready.
          if (cqlSession.getMetadata.getNodes.isEmpty) HttpResponse(StatusCodes.ServiceUnavailable)
          else HttpResponse(StatusCodes.OK)
        case HttpRequest(HttpMethods.GET, Uri.Path("/liveness"), _, _, _) => HttpResponse(StatusCodes.OK)
        case _ => HttpResponse(StatusCodes.NotFound)
      })

    logger.info("Start `Heartbeat` endpoint")
    // Uses a 1-second termination deadline for in-flight probe requests, shorter than the API's 3
    // seconds.
    CoordinatedShutdown(system).addTask(CoordinatedShutdown.PhaseServiceUnbind, "heartbeat-terminate") { () =>
      binding
        .flatMap(_.terminate(1.second))
        .map { _ =>
          logger.info("Stop `Heartbeat` endpoint")
          Done
        }
    }
    binding
  }

}
