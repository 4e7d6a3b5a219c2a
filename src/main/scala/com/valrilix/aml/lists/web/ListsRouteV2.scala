/*
 * Serves the lists reader's GET routes by handing each path to ListReaderService and turning the
 * result into JSON. The name and integer version in the path always become `ListEntity(name,
 * Some(version))`. Every lookup that returns an Option goes through `orNotFound`, so a missing
 * value gives 404. Every exception is mapped by `errorHandler`: an unknown list gives 404, a
 * validation failure gives 400, and anything else gives 500. All error bodies share the `{"error":
 * ...}` shape.
 */
package com.valrilix.aml.lists.web

import akka.http.scaladsl.model.StatusCodes
import akka.http.scaladsl.server.Directives._
import akka.http.scaladsl.server.{ExceptionHandler, Route}
import com.valrilix.aml.lists.domain.api.ValidationException
import com.valrilix.aml.lists.exceptions.NoListInStorage
import com.valrilix.aml.lists.services.{ListEntity, ListReaderService}
import com.valrilix.aml.lists.web.dto.{Dir, PartRow, Row, VersionedList}
import com.typesafe.scalalogging.StrictLogging
import io.circe.{Encoder, Json}

import scala.concurrent.{ExecutionContext, Future}

/**
 * GET routes of the lists reader, each list addressed as `lists/<name>/<version>`:
 * `values/<key>`, `values/<key>/exists`, `values/<key>/ttl`, `sets/<key>`, `sets/<key>/contains/<item>`,
 * `sets/<key>/count`, `count`, `count-approx`; and `directory`.
 */
class ListsRouteV2(service: ListReaderService)(implicit ec: ExecutionContext) extends StrictLogging {

  import de.heikoseeberger.akkahttpcirce.FailFastCirceSupport._
  import io.circe.generic.auto._

  /**
   * For example, `error("Not found")` renders as `{"error":"Not found"}`.
   */
  private def error(message: String): Json = Json.obj("error" -> Json.fromString(message))

  /**
   * The cases are tried top to bottom, so the specific exceptions have to stay above the
   * catch-all.
   */
  private val errorHandler = ExceptionHandler {
    case ex: NoListInStorage => complete(StatusCodes.NotFound -> error(s"No such list: ${ex.getMessage}"))
    case ex: ValidationException => complete(StatusCodes.BadRequest -> error(ex.getMessage))
    // The full exception goes only to the log; the client sees just a generic message.
    case ex =>
      logger.error("Lists reader request failed", ex)
      complete(StatusCodes.InternalServerError -> error("Internal error"))
  }

  /**
   * Success with Some gives 200 with T's JSON, and success with None gives 404. A failed future is
   * not handled here: `onSuccess` passes the failure up to `errorHandler`.
   */
  private def orNotFound[T: Encoder](result: Future[Option[T]]): Route = onSuccess(result) {
    case Some(value) => complete(value)
    case None => complete(StatusCodes.NotFound -> error("Not found"))
  }

  /**
   * Wrapping the whole tree means every subroute, including `directory`, gets the same error
   * mapping.
   */
  val route: Route = handleExceptions(errorHandler) {
    get {
      concat(
        path("directory") {
          // Each row's tblId is dropped; only name and version reach the response inside Dir.
          complete(service.getDirVersioned.map(rows => Dir(rows.map(r => VersionedList(r.name, r.version)))))
        },
        pathPrefix("lists" / Segment / IntNumber) { (name, version) =>
          // Because the version is always Some, these routes can never address a list without a
          // version.
          val list = ListEntity(name, Some(version))
          concat(
            pathPrefix("values" / Segment) { key =>
              // `pathEnd` must come before the suffixed paths so that `values/<key>` alone returns
              // the value wrapped in PartRow. `exists` completes with the service's result
              // directly rather than through orNotFound, and `ttl` returns the value together with
              // its remaining ttl as a Row.
              concat(
                pathEnd(orNotFound(service.take(list, key).map(_.map(PartRow)))),
                path("exists")(complete(service.check(list, key))),
                path("ttl")(orNotFound(service.takeWithTTL(list, key).map(_.map(r => Row(r.value, r.ttl)))))
              )
            },
            pathPrefix("sets" / Segment) { key =>
              // All three set routes go through orNotFound, so a None from the service becomes 404
              // for the set, the item test and the count alike.
              concat(
                pathEnd(orNotFound(service.getLuaSet(list, key))),
                path("contains" / Segment)(item => orNotFound(service.checkInLuaSet(list, key, item))),
                path("count")(orNotFound(service.countInLuaSet(list, key)))
              )
            },
            path("count")(orNotFound(service.getCount(list))),
            path("count-approx")(orNotFound(service.getCountApprox(list)))
          )
        }
      )
    }
  }
}
