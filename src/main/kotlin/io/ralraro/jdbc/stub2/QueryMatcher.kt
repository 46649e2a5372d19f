/*
 * Checks whether a SQL string satisfies an HTTP request pattern by wrapping it as the body of a
 * POST to the root path. The pattern comes from an expectation file, in either the HTTP stub
 * format or the database expectation format.
 */
package io.ralraro.jdbc.stub2

import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpRequestPattern
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.pattern.parsedJSONObject
import io.ralraro.core.value.StringValue
import io.ralraro.jdbc.mock.toHttpStub
import io.ralraro.mock.mockFromJSON
import java.io.File

class QueryMatcher(val pattern: HttpRequestPattern, val regex: Regex? = null) {
    fun matches(s: String): Boolean {
        // Only Result.Success counts as a match, and each call builds a fresh Resolver.
        return pattern.matches(HttpRequest("POST", "/", body = StringValue(s)), Resolver(), regex = regex) is Result.Success
    }

    companion object {
        fun fromFile(file: File): QueryMatcher {
            val text = file.readText()
            // Files in the HTTP stub format are parsed directly, others go through the database expectation format
            val json =
                if (text.contains("http-request", ignoreCase = true)) parsedJSONObject(text).jsonObject
                else toHttpStub(text).jsonObject
            val expectation = mockFromJSON(json)

            // Matchers built from files always leave the regex null.
            return QueryMatcher(expectation.request.toPattern())
        }
    }
}
