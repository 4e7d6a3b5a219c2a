/*
 * Wires up and starts a read service for lists. It opens one CQL session, builds a DAO on it,
 * wraps the DAO in a service with a name filter and a key filter, and serves that service through
 * a v2 route. A heartbeat also runs on the same session. Each layer takes the previous one as a
 * constructor argument, so this construction order is required.
 */
package com.valrilix.aml.lists

import akka.Done
import akka.actor.CoordinatedShutdown
import com.valrilix.ads.cassandra_context.CassandraContext
import com.valrilix.aml.lists.context.AkkaContext
import com.valrilix.aml.lists.dao.ListsReaderDao
import com.valrilix.aml.lists.dao.impl.cassandra.{ApproxCounterHelper, CassandraHelper, ListsDaoImpl}
import com.valrilix.aml.lists.filters.{MessageFilter, ValidatorKeyFilter, ValidatorListNameFilter}
import com.valrilix.aml.lists.services.{ HashListIdEvaluator, ListIdEvaluator, ListReaderService}
import com.valrilix.aml.lists.web.ListsRouteV2
import com.typesafe.config.ConfigFactory
import kamon.Kamon

import scala.concurrent.Future

object ListsReaderApp extends App with AkkaContext with CassandraContext{
  val config = ConfigFactory.load()

  /**
   * The session is opened first because the JMX reporter, the Cassandra helper and the heartbeat
   * all take it.
   */
  val cqlSession = getCqlSession
  val jmxReporter = startJmxReporter(cqlSession)

  val listIdEvaluator: ListIdEvaluator = new HashListIdEvaluator
  val cassHelper: CassandraHelper = new CassandraHelper(cqlSession)(operationDispatcher)
  val approxCounterHelper: ApproxCounterHelper = new ApproxCounterHelper
  val listsDao: ListsReaderDao = new ListsDaoImpl(listIdEvaluator,cassHelper,approxCounterHelper)(operationDispatcher)

  val keyFilter: MessageFilter = new ValidatorKeyFilter
  val nameFilter: MessageFilter = new ValidatorListNameFilter
  val listsReaderService = new ListReaderService(listsDao,List(nameFilter,keyFilter))(operationDispatcher)

  val listsV2 = new ListsRouteV2(listsReaderService)(operationDispatcher)
  val api = new Api(listsV2)
  val heartbeat = new HeartbeatComponent()(system, operationDispatcher)

  Kamon.init()

  // On shutdown, once the API and heartbeat have drained (service-unbind), the JMX reporter and the
  // CQL session are closed first and Kamon modules are stopped only afterwards; if close throws,
  // the future fails and Kamon is never stopped.
  CoordinatedShutdown(system)
    .addTask(CoordinatedShutdown.PhaseServiceStop, "shutdown") { () =>
      // Future and flatMap need an implicit dispatcher, and closing runs on defaultDispatcher.
      implicit val dispatcher = defaultDispatcher
      Future { jmxReporter.foreach(_.close()); cqlSession.close() }
        .flatMap(_ => Kamon.stopModules().map(_ => Done))
    }

  // Serving starts only after Kamon is initialised and the shutdown task is registered.
  api.start(defaultDispatcher)
  heartbeat.start(cqlSession)

}
