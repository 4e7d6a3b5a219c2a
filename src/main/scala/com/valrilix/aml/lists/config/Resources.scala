package com.valrilix.aml.lists.config

object Resources {
  private lazy val heartbeatConf =  conf.getConfig("heartbeat")

  def heartbeatHost: String = heartbeatConf.getString("host")
  def heartbeatPort: Int    = heartbeatConf.getInt("port")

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
