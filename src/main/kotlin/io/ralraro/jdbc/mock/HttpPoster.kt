/*
 * Sends a string body by HTTP POST and returns the status code, body text and headers as an
 * HttpResponse. postJson sends JSON through postWithContentType and may send a second request for
 * the expectations endpoint.
 */
package io.ralraro.jdbc.mock

import java.io.BufferedReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

private const val jsonContentType = "application/json; charset=UTF-8"
const val textContentType = "text/plain"

fun postJson(url: String, data: String): HttpResponse {
    val response = postWithContentType(url, data, jsonContentType)
    val isExpectationEndpoint = url.endsWith("/_ralraro/expectations")
    // This only checks whether the text contains the quoted key anywhere, not whether the JSON is
    // already wrapped.
    val isMissingArrayWrapper = !data.contains("\"expectations\"")

    // A rejected single expectation is retried wrapped in an "expectations" array
    return if (response.code == 400 && isExpectationEndpoint && isMissingArrayWrapper) {
        // For example, {"a":1} is resent as {"expectations":[{"a":1}]}, and the response to that
        // second attempt is returned.
        val wrappedData = "{\"expectations\":[$data]}"
        postWithContentType(url, wrappedData, jsonContentType)
    } else {
        response
    }
}

fun postWithContentType(url: String, data: String, contentType: String): HttpResponse {
    val url = URL(url)
    val con = url.openConnection() as HttpURLConnection
    con.requestMethod = "POST"
    con.doOutput = true
    con.setRequestProperty("Content-Type", contentType)
    OutputStreamWriter(con.outputStream).use { writer ->
        writer.write(data)
        writer.flush()
    }
    val statusCode = con.responseCode
    // A non-2xx status makes the connection expose its body through errorStream rather than
    // inputStream.
    val inputStream = if (statusCode in 200..299) con.inputStream else con.errorStream
    // A missing stream gives an empty body instead of null.
    val inputStreamData = inputStream?.bufferedReader()?.use(BufferedReader::readText) ?: ""
    return HttpResponse(statusCode, inputStreamData, con.headerFields)
}
