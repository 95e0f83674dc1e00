/*
 * Adds to APIManager a suspend POST that runs the blocking HttpURLConnection exchange on the IO
 * dispatcher. Every outcome, including a thrown exception, becomes an ApiResponse, so callers only
 * need to check isSuccess and statusCode.
 */
package api

import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import network.APIManager

class ApiResponse(val isSuccess: Boolean, val statusCode: Int, val body: String?)

/** POSTs off the main thread. A connection that fails gives status -1 and no body. */
suspend fun APIManager.post(url: String, body: String, headers: Map<String, String>): ApiResponse =
  withContext(Dispatchers.IO) {
    try {
      val connection = URL(url).openConnection() as HttpURLConnection
      connection.requestMethod = "POST"
      connection.doOutput = true
      connection.setRequestProperty("Content-Type", "application/json")
      // Caller headers are applied after the default Content-Type, so a caller header with that
      // name replaces it.
      headers.forEach(connection::setRequestProperty)
      connection.outputStream.use { it.write(body.toByteArray()) }
      // Any 2xx code, such as 201, reads the input stream; any other code reads the error stream,
      // which can be null and then gives a null body.
      val isSuccess = connection.responseCode in 200..299
      val stream = if (isSuccess) connection.inputStream else connection.errorStream
      ApiResponse(isSuccess, connection.responseCode, stream?.bufferedReader()?.use { it.readText() })
    } catch (e: Exception) {
      ApiResponse(false, -1, null)
    }
  }
