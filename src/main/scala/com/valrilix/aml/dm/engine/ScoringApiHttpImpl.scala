/*
 * Sends a message as a JSON POST to a configured scoring endpoint and turns the reply into a
 * future ScoringResponse. score builds the request, sends it through Akka HTTP and reads the whole
 * body with entityAsString. A 200 body is decoded by parseScoringResponse, and any other status
 * fails with RequestError, which carries the status and the body. Decoding failures become
 * ParsingResponseError.
 */
package com.valrilix.aml.dm.engine

import akka.actor.ActorSystem
import akka.http.scaladsl.Http
import akka.http.scaladsl.model.{ContentTypes, HttpEntity, HttpMethods, HttpRequest, HttpResponse, StatusCodes, Uri}
import akka.util.ByteString
import com.valrilix.ads.dm.protocol.Message
import com.valrilix.aml.dm.engine.ScoringApiHttpImpl.{ParsingResponseError, RequestError}
import com.typesafe.scalalogging.StrictLogging
import io.circe.parser.parse
import io.circe.syntax._

import scala.concurrent.{ExecutionContext, Future}

class ScoringApiHttpImpl(host: String, port: Int, scheme: String)(implicit system: ActorSystem,
                                                                  ec: ExecutionContext)
    extends ScoringApi with StrictLogging {

  override def score(message: Message): Future[ScoringResponse] = {
    val request = HttpRequest(
      method = HttpMethods.POST,
      uri = Uri.Empty.withScheme(scheme).withHost(host).withPort(port).withFragment("/"),
      entity = HttpEntity(ContentTypes.`application/json`, message.asJson.toString)
    )

    Http(system).singleRequest(request).flatMap {
      case HttpResponse(StatusCodes.OK, _, entity, _) =>
        entityAsString(entity).flatMap(
          response => parseScoringResponse(response) match {
            case Left(ex) =>
              Future.failed(ParsingResponseError(ex))
            case Right(response) =>
              Future.successful(response)
          }
        )
      // Bodies of non-200 replies are still read, so the server's text goes into the error.
      case HttpResponse(code, _, entity, _) =>
        entityAsString(entity).flatMap {
          response =>
            Future.failed(RequestError(code.value, response))
        }
    }
  }

  /**
   * Both circe errors, a JSON syntax error and a decoding failure, are Exceptions, so flatMap
   * returns either one as a single Left.
   */
  private def parseScoringResponse(response: String): Either[Exception, ScoringResponse] = {
    parse(response) flatMap (_.as[ScoringResponse])
  }

  private def entityAsString(entity: HttpEntity): Future[String] = {
    // All body chunks are joined before UTF-8 decoding, so a multi-byte character split across
    // chunks decodes correctly.
    entity.dataBytes.runFold(ByteString(""))(_ ++ _).map(_.utf8String)
  }
}

object ScoringApiHttpImpl {

  final case class ParsingResponseError(cause: Throwable) extends Exception(cause)

  /**
   * code is the status's text form, such as "500 Internal Server Error".
   */
  final case class RequestError(code: String, reason: String)
      extends Exception(s"Scoring request failed with code $code and text [$reason]")
}
