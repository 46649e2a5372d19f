/*
 * Decides whether a query string matches a stub's request pattern. load builds the matcher from a
 * stub file's request, and matches wraps the query as the body of a POST to / and checks it
 * against that pattern, passing the optional body regex along.
 */
package io.ralraro.jdbc.mock

import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpRequestPattern
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.pattern.parsedJSONObject
import io.ralraro.core.value.StringValue
import io.ralraro.mock.mockFromJSON
import java.io.File

class RequestMatcher(private val pattern: HttpRequestPattern, private val regex: Regex? = null) {
    fun getPattern(): HttpRequestPattern {
        return pattern
    }

    fun getRegex(): Regex? {
        return regex
    }

    fun matches(query: String) = pattern.matches(
        HttpRequest("POST", "/", body = StringValue(query)), Resolver(), regex = regex
    ) is Result.Success

    companion object Loader {
        fun load(stubFile: File): RequestMatcher {
            val stubText = stubFile.readText()

            // HTTP stubs are used as they are, database expectations are converted first
            val json = when {
                // This is a case-insensitive substring test, so a file holding that word anywhere
                // is parsed as an HTTP stub.
                stubText.contains("http-request", ignoreCase = true) -> {
                    parsedJSONObject(stubText)
                }

                else -> {
                    toHttpStub(stubText)
                }
            }

            val stub = mockFromJSON(json.jsonObject)
            // Matchers built by the loader never carry a regex.
            return RequestMatcher(stub.request.toPattern())
        }

    }
}
