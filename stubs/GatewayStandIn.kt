/*
 * Stand-in for the payment gateway's pay API, an outside service: an HTTP server on loopback that
 * answers each pay call from what it is sent, and the target of each setting "apihost.<name>".
 */
package stubs

import java.net.InetSocketAddress
import java.net.URLEncoder

import com.sun.net.httpserver.HttpServer

import network.ApiHost

import org.json.JSONObject

class GatewayStandIn : AutoCloseable {
  private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
  val baseUrl = "http://127.0.0.1:${server.address.port}"
  // Path, Authorization header and body of the last call
  @Volatile var received: Triple<String, String, JSONObject>? = null

  init {
    server.createContext("/") { exchange ->
      val path = exchange.requestURI.path
      val authorization = exchange.requestHeaders.getFirst("Authorization").orEmpty()
      val body = JSONObject(exchange.requestBody.reader().readText())
      received = Triple(path, authorization, body)
      val mode = body.optJSONObject("paymentMode")
      val type = mode?.optString("type")
      val (status, answer) = when {
        authorization.substringAfter("Bearer").isBlank() -> 401 to JSONObject().put("error", "no token")
        mode == null -> 400 to JSONObject().put("error", "no paymentMode")
        type == "UPI_INTENT" -> 200 to JSONObject().put("intentUrl", "upi://pay?" + mode.keys().asSequence()
          .filter { it != "type" }.joinToString("&") { "$it=" + URLEncoder.encode(mode.optString(it), "UTF-8") })
        type == "UPI_COLLECT" -> 200 to JSONObject().put("paymentModeType", type)
        type == "" -> 200 to JSONObject().put("state", "PENDING")
        else -> 200 to JSONObject().put("redirectUrl", baseUrl + if ("/checkout/" in path) "/pay-page" else "/$type")
      }
      val bytes = answer.toString().toByteArray()
      exchange.sendResponseHeaders(status, bytes.size.toLong())
      exchange.responseBody.use { it.write(bytes) }
    }
    server.start()
    ApiHost.values().forEach { System.setProperty("apihost.${it.name}", "$baseUrl/${it.name}") }
  }

  override fun close() = server.stop(0)
}
