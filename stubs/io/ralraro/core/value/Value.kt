/*
 * Stand-in for the maker's value library (io.ralraro.core.value), which no registry serves: the
 * JSON value kinds the project builds and reads, on kotlinx-serialization-json.
 */
package io.ralraro.core.value

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

private val prettyJson = Json { prettyPrint = true }

sealed interface Value {
    fun toJsonElement(): JsonElement

    // A string gives its own text; every other kind gives its JSON text.
    fun toStringLiteral(): String = toJsonElement().toString()
}

data class StringValue(val string: String) : Value {
    override fun toJsonElement() = JsonPrimitive(string)
    override fun toStringLiteral() = string
}

data class NumberValue(val number: Number) : Value {
    override fun toJsonElement() = JsonPrimitive(number)
}

data class BooleanValue(val booleanValue: Boolean) : Value {
    override fun toJsonElement() = JsonPrimitive(booleanValue)
}

object NullValue : Value {
    override fun toJsonElement() = JsonNull
}

data class JSONObjectValue(val jsonObject: Map<String, Value> = emptyMap()) : Value {
    override fun toJsonElement() = JsonObject(jsonObject.mapValues { it.value.toJsonElement() })
    fun toUnformattedStringLiteral() = toStringLiteral()
    fun toStringValue() = StringValue(prettyJson.encodeToString(JsonElement.serializer(), toJsonElement()))
}

data class JSONArrayValue(val list: List<Value> = emptyList()) : Value {
    override fun toJsonElement() = JsonArray(list.map { it.toJsonElement() })
}

fun JsonElement.toValue(): Value = when (this) {
    is JsonObject -> JSONObjectValue(mapValues { it.value.toValue() })
    is JsonArray -> JSONArrayValue(map { it.toValue() })
    JsonNull -> NullValue
    is JsonPrimitive -> when {
        isString -> StringValue(content)
        content == "true" || content == "false" -> BooleanValue(content.toBoolean())
        else -> NumberValue(content.toIntOrNull() ?: content.toLongOrNull() ?: content.toDouble())
    }
}
