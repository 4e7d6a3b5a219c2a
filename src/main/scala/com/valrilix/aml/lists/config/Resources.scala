/*
 * Reads settings from conf on each call: heartbeat and HTTP reader host/port pairs as Endpoint
 * values, approximate-count tuning numbers, and an optional pipeline destination name.
 */
package com.valrilix.aml.lists.config

object Resources {
  case class Endpoint(host: String, port: Int)

  /**
   * Looked up once, on first heartbeat access; the getters below still re-read their own keys on
   * every call.
   */
  private lazy val heartbeatConf =  conf.getConfig("heartbeat")

  def heartbeatHost: String = heartbeatConf.getString("host")
  def heartbeatPort: Int    = heartbeatConf.getInt("port")
  def heartbeatEndpoint: Endpoint = Endpoint(heartbeatHost, heartbeatPort)

  def readerEndpoint: Endpoint = Endpoint(conf.getString("aml.http.host"), conf.getInt("aml.http.port"))

  def approxCountBucketsNum: Int = conf.getInt("aml.approx-count.buckets-num")
  def approxCountProbesNum: Int  = conf.getInt("aml.approx-count.probes-num")

  /**
   * None when the key is absent, so the destination name is optional.
   */
  def listPipelineDestinationName: Option[String] = {
    if (conf.hasPath("aml.list-pipeline-destination-name"))
      Some(conf.getString("aml.list-pipeline-destination-name"))
    else
      None
  }
}
