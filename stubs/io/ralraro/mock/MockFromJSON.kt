/*
 * Stand-in for the maker's expectation reader (io.ralraro.mock), which no registry serves: reads an
 * {"http-request": ..., "http-response": ...} expectation.
 */
package io.ralraro.mock

import io.ralraro.core.HttpRequestPattern
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.NullValue
import io.ralraro.core.value.NumberValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value

data class MockRequest(val method: String, val path: String, val body: Value, val bodyRegex: String?) {
    fun toPattern() = HttpRequestPattern(method, path, body, bodyRegex?.let { Regex(it) })
}

data class MockResponse(val status: Int, val body: Value)

data class MockScenario(val request: MockRequest, val response: MockResponse)

fun mockFromJSON(json: Map<String, Value>): MockScenario {
    val request = json["http-request"] as? JSONObjectValue ?: throw ContractException("Expectation has no http-request object")
    val response = json["http-response"] as? JSONObjectValue
    fun text(key: String) = (request.jsonObject[key] as? StringValue)?.string
    return MockScenario(
        MockRequest(text("method") ?: "POST", text("path") ?: "/", request.jsonObject["body"] ?: StringValue(""), text("bodyRegex")),
        MockResponse((response?.jsonObject?.get("status") as? NumberValue)?.number?.toInt() ?: 200, response?.jsonObject?.get("body") ?: NullValue)
    )
}
