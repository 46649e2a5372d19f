/*
 * Stand-in for the maker's pattern library (io.ralraro.core.pattern), which no registry serves:
 * JSON parsing into values, and the exception its callers throw.
 */
package io.ralraro.core.pattern

import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.Value
import io.ralraro.core.value.toValue
import kotlinx.serialization.json.Json

class ContractException(message: String) : Exception(message)

fun parsedJSON(text: String): Value = try {
    Json.parseToJsonElement(text).toValue()
} catch (e: IllegalArgumentException) {
    throw ContractException("Could not parse JSON: ${e.message}")
}

fun parsedJSONObject(text: String): JSONObjectValue =
    parsedJSON(text) as? JSONObjectValue ?: throw ContractException("Expected a JSON object: ${text.take(200)}")

@JvmName("parsedJSONOf")
fun String.parsedJSON(): Value = parsedJSON(this)

@JvmName("parsedJSONObjectOf")
fun String.parsedJSONObject(): JSONObjectValue = parsedJSONObject(this)
