/*
 * Stand-in for the maker's OpenAPI reader (io.ralraro.conversions), which no registry serves: reads
 * a spec with snakeyaml and makes up a JSON answer from the schema of an operation's 200 response.
 */
package io.ralraro.conversions

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.yaml.snakeyaml.Yaml
import kotlin.random.Random

class OpenApiSpecification(private val spec: Map<*, *>) {
    fun toFeature() = Feature(spec)

    companion object {
        fun fromYAML(yamlContent: String, openApiFilePath: String) = OpenApiSpecification(Yaml().load<Map<*, *>>(yamlContent))
    }
}

class Feature(private val spec: Map<*, *>) {
    // Null when the spec has no JSON schema for a 200 answer to this method and path.
    fun randomResponse(method: String, path: String): JsonElement? {
        val keys = listOf("paths", path, method.lowercase(), "responses", "200", "content", "application/json", "schema")
        val schema = keys.fold<String, Any?>(spec) { node, key -> (node as? Map<*, *>)?.get(key) } as? Map<*, *>
        return schema?.let { generate(it) }
    }

    private fun generate(schema: Map<*, *>): JsonElement {
        (schema["oneOf"] as? List<*>)?.let { return generate(it.random() as Map<*, *>) }
        return when (schema["type"]) {
            "object" -> {
                val properties = (schema["properties"] as? Map<*, *>).orEmpty()
                    .map { (name, property) -> name.toString() to generate(property as Map<*, *>) }
                val additional = (schema["additionalProperties"] as? Map<*, *>)?.let { listOf("column${Random.nextInt(100)}" to generate(it)) }
                JsonObject((properties + additional.orEmpty()).toMap())
            }
            "array" -> JsonArray(List(Random.nextInt(1, 4)) { generate(schema["items"] as Map<*, *>) })
            "integer" -> JsonPrimitive(Random.nextInt(1000))
            "number" -> JsonPrimitive(Random.nextDouble(1000.0))
            "boolean" -> JsonPrimitive(Random.nextBoolean())
            else -> JsonPrimitive(List(8) { ('a'..'z').random() }.joinToString(""))
        }
    }
}
