/*
 * Sends a string body by HTTP POST and wraps the status, body text and headers in an HttpResponse.
 * The JSON helper only fixes the content type and hands off to the general function. Any status
 * other than 200 ends in an exception instead of a returned response.
 */
package io.ralraro.jdbc.stub

import io.ralraro.jdbc.stub2.HttpResponse
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

private const val JSON_CONTENT_TYPE = "application/json; charset=UTF-8"
const val TEXT_CONTENT_TYPE = "text/plain"

fun postJSONToRalraro(
    urlString: String,
    data: String
): HttpResponse {
    return postToRalraro(urlString, data, JSON_CONTENT_TYPE)
}

fun postToRalraro(
    urlString: String,
    data: String,
    contentType: String
): HttpResponse {
    val urlObject = URL(urlString)
    val httpConnection = urlObject.openConnection() as HttpURLConnection

    httpConnection.requestMethod = "POST"
    // doOutput must be true before outputStream is requested, or writing the body fails.
    httpConnection.doOutput = true
    httpConnection.setRequestProperty("Content-Type", contentType)

    // use closes the writer and the connection's output stream, which completes the request body
    // before the response code is read.
    OutputStreamWriter(httpConnection.outputStream).use { writer ->
        writer.write(data)
        writer.flush()
    }

    val responseCode = httpConnection.responseCode

    val responseText =
        httpConnection.inputStream.bufferedReader().use { it.readText() }

    val headerFields = httpConnection.headerFields

    // The check runs only after the body and headers have been read.
    if(responseCode != 200)
        throw Exception("Unexpected response code: $responseCode")

    return HttpResponse(responseCode, responseText, headerFields)
}
