/*
 * Helpers that turn Typesafe Config blocks into plain values: an endpoint record with host, port
 * and scheme, and a flat Java map of a sub-config's leaf settings.
 */
package com.valrilix.aml.dm

import java.util

import com.typesafe.config.Config

import scala.jdk.CollectionConverters._

package object conf {

  case class EndpointConfig(host: String, port: Int, scheme: String = "http")

  def getEndpoint(config: Config, path: String): EndpointConfig = {
    val endpointConfig = config.getConfig(path)
    // enableHttps is optional, so a block with only hostname and port 8080 yields
    // EndpointConfig(hostname, 8080, "http").
    val https = if (endpointConfig.hasPath("enableHttps")) endpointConfig.getBoolean("enableHttps") else false
    EndpointConfig(endpointConfig.getString("hostname"), endpointConfig.getInt("port"), if (https) "https" else "http")
  }

  implicit class ConfigOps(config: Config) {
    def getConfigObjectAsMap(path: String): util.Map[String, Object] = {
      val map = new util.HashMap[String, Object]()

      // entrySet lists leaves by dotted path, so nested {a {b = 1}} becomes key "a.b".
      config
        .getConfig(path)
        .entrySet()
        .asScala
        .foreach(entry => {
          map.put(entry.getKey, entry.getValue.unwrapped())
        })

      map
    }
  }
}
