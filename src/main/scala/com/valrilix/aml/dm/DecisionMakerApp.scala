/*
 * Boots the scoring service: it builds the alert, aggregate, list and post-processing writers and
 * the scoring HTTP client, wires them into one scoring pipeline behind an HTTP route, then starts
 * that route and a heartbeat. Each component is built through tryOrExit, so any failure terminates
 * the actor system and exits the JVM. Close tasks are added to coordinated shutdown as each writer
 * is created.
 */
package com.valrilix.aml.dm

import akka.Done
import akka.actor.CoordinatedShutdown
import akka.actor.CoordinatedShutdown.{PhaseBeforeActorSystemTerminate, PhaseBeforeServiceUnbind, PhaseServiceRequestsDone, PhaseServiceStop}
import com.valrilix.aml.dm.conf.Conf
import com.valrilix.aml.dm.conf.Conf.destinations
import com.valrilix.aml.dm.context.aggr.writer.AggrWriterService
import com.valrilix.aml.dm.context.alerts.AlertService
import com.valrilix.aml.dm.context.lists.ListsWriter
import com.valrilix.aml.dm.context.post.processing.PostProcessingWriterKafkaImpl
import com.valrilix.aml.dm.engine.ScoringApiHttpImpl
import com.valrilix.aml.dm.pipeline.ScoringPipeline
import com.valrilix.aml.dm.routes.{HeartbeatIndicator, ScoringRoute}
import com.typesafe.scalalogging.StrictLogging
import kamon.Kamon

import scala.concurrent.Future

object DecisionMakerApp extends App with StrictLogging {

  // Coordinated shutdown runs tasks within one phase in parallel. The first pause therefore
  // finishes before the later close phase begins, but the second pause overlaps the writer close
  // tasks.
  addToShutdownHook(Thread.sleep(Conf.pauseBetweenShutdownTasks.toMillis), PhaseServiceRequestsDone, "wait-sending-to-kafka")
  addToShutdownHook(Thread.sleep(Conf.pauseBetweenShutdownTasks.toMillis), PhaseBeforeActorSystemTerminate, "just-wait")

  val alertService: AlertService = tryOrExit(AlertService())
  addToShutdownHook(alertService.close(), PhaseBeforeActorSystemTerminate, "shutdown-alert-service")

  val aggWriter: AggrWriterService = tryOrExit(AggrWriterService())
  addToShutdownHook(aggWriter.close(), PhaseBeforeActorSystemTerminate, "shutdown-agg-service")

  val listWriterService: ListsWriter = tryOrExit(ListsWriter(destinations))
  addToShutdownHook(listWriterService.close(), PhaseBeforeActorSystemTerminate, "shutdown-list-service")

  val postProcCommandWriter: PostProcessingWriterKafkaImpl = tryOrExit(PostProcessingWriterKafkaImpl())
  addToShutdownHook(postProcCommandWriter.close(), PhaseBeforeActorSystemTerminate, "shutdown-postproc-service")

  val scoringApiService: ScoringApiHttpImpl = tryOrExit(new ScoringApiHttpImpl(Conf.scoringEndpoint.host, Conf.scoringEndpoint.port, Conf.scoringEndpoint.scheme))

  Kamon.init()
  // Service-stop comes before the phase that holds the writer close tasks, so Kamon modules stop
  // first.
  CoordinatedShutdown(system).addTask(PhaseServiceStop, "shutdown") { () =>
    Kamon.stopModules().map(_ => Done)(system.dispatcher)
  }

  val engine = tryOrExit(new ScoringPipeline(scoringApiService, listWriterService, alertService, postProcCommandWriter, aggWriter))

  val api = tryOrExit(ScoringRoute(engine))

  val heartbeat = tryOrExit(HeartbeatIndicator(system = system))

  // Gracefully shutdown steps ...
  CoordinatedShutdown(system).addTask(PhaseBeforeServiceUnbind, "shutdown") { () =>
    logger.info("Starting shutdown process")
    Future.successful(Done)
  }

  // The route and heartbeat start only after the pipeline and every shutdown task are registered.
  api.start()
  heartbeat.start()

}
