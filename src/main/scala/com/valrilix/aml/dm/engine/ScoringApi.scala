/*
 * Asynchronous scoring contract: each Message yields a Future ScoringResponse.
 */
package com.valrilix.aml.dm.engine

import com.valrilix.ads.dm.protocol.Message

import scala.concurrent.Future

trait ScoringApi {
  def score(message: Message): Future[ScoringResponse]
}
