/*
 * Sends one SQL query to the stub server as plain text and turns the reply into a StubResponse.
 * License usage is recorded before anything is sent, and the query and its outcome are printed.
 */
package io.ralraro.jdbc.stub2

import io.ralraro.core.utilities.exceptionCauseMessage
import io.ralraro.core.value.StringValue
import io.ralraro.jdbc.license.JdbcMode
import io.ralraro.jdbc.license.utilizeLicense
import io.ralraro.jdbc.stub.TEXT_CONTENT_TYPE
import io.ralraro.jdbc.stub.postToRalraro
import io.ralraro.license.core.LicenseResolver

fun runQuery(
    host: String,
    port: Int,
    query: StringValue,
    originalQuery: String?,
    label: String,
    tags: List<String>
): StubResponse {
    // A license failure is printed and rethrown, so the query is never sent.
    runCatching {
        LicenseResolver.utilizeLicense(JdbcMode.MOCK)
    }.onFailure { throwable ->
        println(exceptionCauseMessage(throwable))
        throw throwable
    }

    // The prefix is the tags joined by spaces, a space, then the label and a colon; tags [a, b]
    // with label db give "a b db: ", and no tags give " db: ".
    val prefix = listOf(tags.joinToString(" "), "$label: ").joinToString(" ")

    println("${prefix}QUERY $originalQuery")

    val response = postToRalraro("http://${host}:${port}/", query.toStringLiteral(), TEXT_CONTENT_TYPE)

    // A generated reply means no expectation matched, so it is logged as an error.
    if (response.isRandom()) {
        println("${prefix}ERROR Query was not stubbed out: $originalQuery")
    } else {
        println("${prefix}QUERY $originalQuery")
        println("${prefix}RESPONSE ${response.body}")
        println()
    }

    // Generated replies are marked not cacheable, while a missing header counts as cacheable.
    return StubResponse(
        mockedResponse = response.body,
        responseCode = response.code,
        recognized = response.headers["X-Ralraro-Type"]?.contains("random") != true,
    )
}

// The stub marks responses it generated instead of matching an expectation with this header
fun HttpResponse.isRandom(): Boolean {
    return headers["X-Ralraro-Type"]?.contains("random") == true
}
