/*
 * Stand-in for the maker's request matching (io.ralraro.core), which no registry serves: a request,
 * a pattern built from an expectation's "http-request", and the result of matching one to the other.
 */
package io.ralraro.core

import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value

data class HttpRequest(val method: String, val path: String, val body: Value)

class Resolver

sealed class Result {
    object Success : Result()
    data class Failure(val message: String) : Result()
}

// A body of "(string)" matches any string body, or, with a regex, a body the regex matches whole.
data class HttpRequestPattern(val method: String, val path: String, val body: Value, val bodyRegex: Regex? = null) {
    fun matches(request: HttpRequest, resolver: Resolver, regex: Regex? = null): Result {
        if (!method.equals(request.method, ignoreCase = true)) return Result.Failure("Method $method did not match ${request.method}")
        if (path != request.path) return Result.Failure("Path $path did not match ${request.path}")
        val bodyText = request.body.toStringLiteral()
        val bodyMatches = if (body == StringValue("(string)")) {
            request.body is StringValue && (regex ?: bodyRegex)?.matches(bodyText) != false
        } else {
            body.toStringLiteral() == bodyText
        }
        return if (bodyMatches) Result.Success else Result.Failure("Body did not match: $bodyText")
    }
}
