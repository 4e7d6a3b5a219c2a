package com.valrilix.aml.lists

import akka.actor.ActorSystem
import akka.http.scaladsl.Http
import com.datastax.oss.driver.api.core.CqlSession

import scala.concurrent.{ExecutionContext, Future}

/**
 * The writer's heartbeat: HeartbeatComponent's `/liveness` (and `/readiness`) on heartbeat.host and
 * heartbeat.port.
 */
class LivenessIndicator(implicit system: ActorSystem, ec: ExecutionContext, cqlSession: CqlSession) extends Heartbeat {
  override def start(): Future[Http.ServerBinding] = new HeartbeatComponent().start(cqlSession)
}
