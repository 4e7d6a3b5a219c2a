/*
 * Wires a Kafka-to-Cassandra writer: one CQL session feeds the two DAOs, the service built on
 * them, a command router with three message filters, and the Kafka consumer that hands records to
 * that router. After the heartbeat and Kamon start, the consumer stream runs until it completes or
 * fails; either outcome is logged and terminates the actor system. Coordinated shutdown first
 * stops Kamon and drains the stream, then closes the CQL session just before the actor system
 * ends.
 */
package com.valrilix.aml.lists

import akka.Done
import akka.actor.CoordinatedShutdown
import com.valrilix.aml.lists.GracefulStartOps._
import com.valrilix.aml.lists.config.RestartSettingsOps._
import com.valrilix.aml.lists.config._
import com.valrilix.aml.lists.consumer.{AlpakkaKafkaConsumerImpl, KafkaConsumer}
import com.valrilix.aml.lists.context.AkkaContext
import com.valrilix.aml.lists.dao.impl.cassandra._
import com.valrilix.aml.lists.dao.{ListsDao, ListsDirectoryDao}
import com.valrilix.aml.lists.router._
import com.valrilix.aml.lists.services.{HashListIdEvaluator, ListIdEvaluator, ListsService}
import com.typesafe.scalalogging.StrictLogging
import kamon.Kamon

import scala.concurrent.Future

object ListsWriterApp extends App
  with StrictLogging
  with AkkaContext
{

  /**
   * Being implicit, the session is in scope for any implicit session parameter of the constructors
   * below.
   */
  implicit val cqlSession = initCqlSession
  val backoffConfig = BackoffConfig.get
  val listsDirDao: ListsDirectoryDao = new CassListsDirectoryDao(backoffConfig)
  val listsDao: ListsDao = new CassListsDao(backoffConfig)
  val hashListIdEvaluator: ListIdEvaluator = new HashListIdEvaluator
  val cassListsService = new ListsService(listsDirDao, listsDao, hashListIdEvaluator)

  val currDestFilter: MessageFilter = CurrentDestinationFilter()
  val validatorKeyFilter: MessageFilter = new ValidatorKeyFilter
  val validatorNameFilter: MessageFilter = new ValidatorListNameFilter
  /**
   * The filters are handed to the router in this list order.
   */
  val router = new CommandRouterImpl(cassListsService, List(currDestFilter, validatorKeyFilter, validatorNameFilter))

  val kafkaConsumer: KafkaConsumer = new AlpakkaKafkaConsumerImpl(conf.getConfig("aml.kafka"), router)

  val heartbeat: Heartbeat = tryInitOrExit(new LivenessIndicator)

  Kamon.init()

  heartbeat.start()
  val stream = kafkaConsumer
    .start(conf.getString("aml.kafka.topic"), restartSettingsFromConf)
    .run()
    .map {done =>
      logger.info(s"Consumer stream completed successfully")
    }.recover{
    case error =>
      logger.error(s"Consumer stream terminating with error: ${error.getMessage}", error)
  }
    .andThen {
      // Runs after success or failure alike, so any end of the stream shuts down the whole
      // application.
      case _ => system.terminate()
    }

  //graceful shutdown
  CoordinatedShutdown(system)
    .addTask(CoordinatedShutdown.PhaseServiceStop, "service-terminate") {() =>
    Kamon.stop().transformWith{_ =>
      // The stream is drained only after Kamon.stop finishes, whatever its outcome, and the phase
      // waits for the drain; its result is mapped to Done as the shutdown phase expects.
      kafkaConsumer.control.get().drainAndShutdown(stream)}.map(_ => Done)
    }
  // Reuses the task name in a later phase, so the session closes only after the service-stop phase
  // has drained the stream.
  CoordinatedShutdown(system)
    .addTask(CoordinatedShutdown.PhaseBeforeActorSystemTerminate, "service-terminate") {() =>
      cqlSession.close()
      Future.successful(Done)
    }
}
