/*
 * Sends a query to the mock server as plain text and wraps the reply as a StubResponse. sendQuery
 * first checks the license for the JDBC mock and rethrows any failure after printing its cause. It
 * then logs the query, posts it to the server root and logs whether it was stubbed.
 * isRandomResponse reads the marker header that separates generated replies from matched ones.
 */
package io.ralraro.jdbc.mock

import io.ralraro.core.utilities.exceptionCauseMessage
import io.ralraro.core.value.StringValue
import io.ralraro.jdbc.stub2.StubResponse
import io.ralraro.license.core.LicenseResolver
import io.ralraro.license.core.LicensedProduct
import io.ralraro.license.core.RalraroFeature
import io.ralraro.license.core.RalraroProtocol

fun sendQuery(
    host: String,
    port: Int,
    query: StringValue,
    rawQuery: String?,
    database: String,
    headers: List<String>
): StubResponse {
    val result = runCatching {
        LicenseResolver.utilize(
            LicensedProduct.ENTERPRISE,
            RalraroFeature.MOCK,
            listOf(RalraroProtocol.JDBC)
        )
    }

    if (result.isFailure) {
        val message = exceptionCauseMessage(result.exceptionOrNull()!!)
        println(message)
        throw result.exceptionOrNull()!!
    }

    val definedHeaders = headers.joinToString(" ")
    // For example, headers [a, b] and database db give the prefix "a b db: ".
    val prefix = "$definedHeaders $database: "
    println("${prefix}QUERY $rawQuery")

    val response = postWithContentType(
        "http://$host:$port/",
        query.toStringLiteral(),
        textContentType
    )
    if (response.isRandomResponse()) {
        println("${prefix}ERROR Query was not stubbed out: $rawQuery")
    } else {
        println("${prefix}QUERY $rawQuery")
        println("${prefix}RESPONSE ${response.body}")
        println()
    }

    return StubResponse(
        response.body,
        response.code,
        response.headers["X-Ralraro-Type"]?.contains("random") != true
    )
}

// The mock server marks responses it generated itself, without a matching expectation
fun HttpResponse.isRandomResponse(): Boolean {
    return this.headers.containsKey("X-Ralraro-Type") && this.headers.getOrDefault("X-Ralraro-Type", emptyList()).contains("random")
}
