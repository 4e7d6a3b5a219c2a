/*
 * Serves a readiness probe over HTTP that answers "OK" and binds on its own host and port with
 * tuned connection limits. The route's response future and the post-bind logging both run on the
 * readiness execution context. The companion takes every setting from Conf and uses the system
 * dispatcher as that context.
 */
package com.valrilix.aml.dm.routes

import akka.actor.ActorSystem
import akka.http.scaladsl.Http
import akka.http.scaladsl.Http.ServerBinding
import akka.http.scaladsl.server.Directives._
import akka.http.scaladsl.server.Route
import com.valrilix.aml.dm.conf.Conf
import com.typesafe.scalalogging.StrictLogging

import scala.concurrent.duration.FiniteDuration
import scala.concurrent.{ExecutionContextExecutor, Future}

class HeartbeatIndicator(
  host: String,
  port: Int,
  shutdownTimeout: FiniteDuration,
  maxConnections: Int,
  connectionBacklog: Int,
  idleTimeout: FiniteDuration,
  readinessPath: String
)(implicit system: ActorSystem, readinessEc: ExecutionContextExecutor) extends StrictLogging {

  private def returnOkAtSpecificEc(endpointPath: String, ec: ExecutionContextExecutor): Route =
    withExecutionContext(ec) {
      // Either the readiness path or an empty prefix can match, so with a path of "ready" both
      // "/ready" and "/" answer, with or without a trailing slash.
      pathPrefix(separateOnSlashes(endpointPath) | "") {
        pathEndOrSingleSlash {
          extractExecutionContext {
            executor =>
              complete(Future("OK")(executor))
          }
        }
      }
    }

  def start(): Future[ServerBinding] = Http().newServerAt(host, port)
    .adaptSettings(s => s
      .withMaxConnections(maxConnections)
      .withBacklog(connectionBacklog)
      .withTimeouts(s.withIdleTimeout(idleTimeout))
    )
    .bind(returnOkAtSpecificEc(readinessPath, readinessEc))
    .map { server =>
      logger.info("Started `Heartbeat` endpoint at {}", server.localAddress)
      // The binding is handed back after it is registered with coordinated shutdown, with
      // shutdownTimeout as its hard termination deadline.
      server.addToCoordinatedShutdown(hardTerminationDeadline = shutdownTimeout)(system)
    } (readinessEc)

}

object HeartbeatIndicator {

  def apply(host: String = Conf.heartbeatEndpoint.host,
            port: Int = Conf.heartbeatEndpoint.port,
            shutdownTimeout: FiniteDuration = Conf.httpShutdownTimeout,
            maxConnections: Int = Conf.hbMaxConnections,
            connectionsBacklog: Int = Conf.hbConnectionsBacklog,
            idleTimeout: FiniteDuration = Conf.hbIdleTimeout,
            readinessPath: String = Conf.readinessPath,
            system: ActorSystem): HeartbeatIndicator =
    new HeartbeatIndicator(host, port, shutdownTimeout, maxConnections,
      connectionsBacklog, idleTimeout, readinessPath)(system, system.dispatcher)

}
