/*
 * Turns database-stub definitions into HTTP stub expectations and fills mock JDBC result sets from
 * JSON row data. toHttpStub and toStubResponse wrap a query (or queryRegex) and a response into a
 * POST "/" request/response pair. populateResultSet uses parseRows to turn a JSON array of row
 * objects into maps, takes column names and SQL types from the first row only, and then adds every
 * row. A string value may begin with a "(mocktype:<Type>) " marker that chooses the column type;
 * the marker is stripped from the stored value.
 */
package io.ralraro.jdbc.mock

import com.mockrunner.mock.jdbc.MockResultSet
import com.mockrunner.mock.jdbc.MockResultSetMetaData
import io.ralraro.core.pattern.parsedJSON
import io.ralraro.core.pattern.parsedJSONObject
import io.ralraro.core.utilities.capitalizeFirstChar
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import java.sql.ResultSetMetaData
import java.sql.Types

private const val QUERY_KEY = "query"
private const val RESPONSE_KEY = "response"
/**
 * Angle-bracket tokens are replaced textually inside the stub templates below, so they must not
 * appear anywhere else in those templates.
 */
private const val QUERY_PLACEHOLDER = "<$QUERY_KEY>"
private const val RESPONSE_PLACEHOLDER = "<$RESPONSE_KEY>"

private const val QUERY_REGEX_KEY = "queryRegex"
private const val QUERY_REGEX_PLACEHOLDER = "<$QUERY_REGEX_KEY>"

// Matches a leading "(mocktype:<Type>) " marker on a string value
val MOCK_TYPE_REGEX = Regex("^\\(mocktype:(\\w+)\\) ?")

/**
 * When "queryRegex" is present it wins over "query". The query text is passed through
 * Json.encodeToString so it becomes a quoted, escaped JSON string. The response is pasted in
 * unquoted as raw JSON text. For example, {"query":"select 1","response":{"rows":[]}} becomes a
 * request body of "select 1" and a response body of {"rows":[]}. A missing query or response key
 * fails on the !!.
 */
fun toHttpStub(json: String): JSONObjectValue {
    val jsonObject = json.parsedJSONObject().jsonObject

    val stubJson =
        if (jsonObject.containsKey(QUERY_REGEX_KEY)) {
            """
                {
                  "http-request": {
                    "path": "/",
                    "method": "POST",
                    "body": "(string)",
                    "bodyRegex": $QUERY_REGEX_PLACEHOLDER
                  },
                  "http-response": {
                    "status": 200,
                    "body": $RESPONSE_PLACEHOLDER
                  }
                }
            """.trimIndent().replace(
                QUERY_REGEX_PLACEHOLDER, Json.encodeToString(jsonObject[QUERY_REGEX_KEY]?.toStringLiteral()!!),
            ).replace(RESPONSE_PLACEHOLDER, jsonObject[RESPONSE_KEY]?.toStringLiteral()!!)
        } else {
            """
                {
                  "http-request": {
                    "path": "/",
                    "method": "POST",
                    "body": $QUERY_PLACEHOLDER
                  },
                  "http-response": {
                    "status": 200,
                    "body": $RESPONSE_PLACEHOLDER
                  }
                }
            """.trimIndent().replace(
                QUERY_PLACEHOLDER, Json.encodeToString(jsonObject[QUERY_KEY]?.toStringLiteral()!!),
            ).replace(RESPONSE_PLACEHOLDER, jsonObject[RESPONSE_KEY]?.toStringLiteral()!!)
        }

    return stubJson.parsedJSONObject()
}

fun populateResultSet(json: String?, resultSet: MockResultSet) {
    val rows = parseRows(json!!)

    // An empty array leaves the result set with no columns and no rows.
    if (rows.isEmpty()) return

    rows.first().keys.forEach {
        resultSet.addColumn(it)
    }

    val mockMetaData = MockResultSetMetaData()
    // Column count, names and types all come from the first row. Later rows are added by position,
    // so they must have the same keys in the same order.
    mockMetaData.columnCount = rows.first().size
    val columnTypes = mutableMapOf<String, String>()
    rows.first().entries.withIndex().forEach { (index, entry) ->
        val columnIndex = index + 1
        mockMetaData.setColumnName(columnIndex, entry.key)
        mockMetaData.setColumnLabel(columnIndex, entry.key)
        val (dataTypeName, dataTypeValue) = when (val value = entry.value) {
            is String -> value.resolveMockType().info
            is Double -> Pair("Double", Types.DOUBLE)
            is Float -> Pair("Float", Types.FLOAT)
            is Int -> Pair("Integer", Types.INTEGER)
            is Number -> Pair("Number", Types.NUMERIC)
            is Boolean -> Pair("Boolean", Types.BOOLEAN)
            // A null in the first row types the whole column as NULL. Only in that case is it also
            // marked nullable.
            null -> Pair("NULL", Types.NULL)
            else -> Pair("String", Types.VARCHAR)
        }
        mockMetaData.setColumnType(columnIndex, dataTypeValue)
        mockMetaData.setColumnTypeName(columnIndex, dataTypeName)
        if (entry.value == null) {
            mockMetaData.setNullable(columnIndex, ResultSetMetaData.columnNullable)
        }
        columnTypes[entry.key] = dataTypeName
    }

    resultSet.setResultSetMetaData(mockMetaData)

    rows.mapIndexed { rowIndex, row ->
        row.map { (column, value) ->
            when (value) {
                is String -> {
                    // Values with no marker resolve to Other and are kept as they are. Values with
                    // a recognised marker, such as "(mocktype:foo) 12", are stored without the
                    // marker as "12".
                    when (value.resolveMockType()) {
                        SqlType.Other -> value
                        else -> value.replace(MOCK_TYPE_REGEX, "")
                    }
                }
                is Number -> value.toString()
                is Boolean -> {
                    value
                }
                is Map<*,*> -> extractJsonValue(json, rowIndex, column)
                null -> null
                else -> value
            }.let {
                // Integer columns are forced to Int. A null becomes "0", and text that cannot be
                // parsed is logged and also becomes "0".
                when (columnTypes[column]) {
                    "Integer" -> {
                        try {
                            it?.toString()?.toInt() ?: "0".also { zero ->
                                println("Column name $column is of type ${columnTypes[column]} but value is $zero so forcing it to 0")
                            }
                        } catch(e: Exception) {
                            println("Column name $column is of type ${columnTypes[column]} but value is $it so coercing to 0")
                            "0"
                        }
                    }
                    else -> it
                }
            }
        }
    }.forEach { resultSet.addRow(it) }
}

/**
 * The regex is anchored at the start, so only a leading marker counts. Its name is capitalised and
 * looked up with SqlType.valueOf, which throws for a name that is not a SqlType constant.
 */
private fun String.resolveMockType(): SqlType {
    val match = MOCK_TYPE_REGEX.find(this)
    val type = match?.groups?.get(1)?.value
    return type?.let { SqlType.valueOf(capitalizeFirstChar(it)) } ?: SqlType.Other
}

/**
 * Re-parses the whole JSON array, takes the value at this row and column, and renders it as
 * compact JSON text. It requires that value to be an object.
 */
private fun extractJsonValue(
    json: String,
    rowIndex: Int,
    column: String,
) = (json.parsedJSON() as JSONArrayValue).list[rowIndex].let { it as JSONObjectValue }.jsonObject[column]!!
    .let {
        (it as JSONObjectValue).toUnformattedStringLiteral()
    }

/**
 * Order of checks: JSON strings stay strings, so "true" in quotes is not a Boolean. Then booleans,
 * then values that fit in an Int. Other numbers, such as 3.5 or 10000000000, become their text.
 * Nested objects and arrays become their JSON text, and JSON null becomes null.
 */
fun parseRows(json: String): List<Map<String, Any?>> {
    val jsonArray = Json.parseToJsonElement(json).jsonArray

    return jsonArray.map { element ->
        element.jsonObject.mapValues { (_, value) ->
            when (value) {
                is JsonPrimitive -> {
                    when {
                        value.isString -> value.content
                        value.booleanOrNull != null -> value.boolean
                        value.intOrNull != null -> value.int
                        else -> value.contentOrNull
                    }
                }

                is JsonNull -> null
                else -> value.toString()
            }
        }
    }
}

/**
 * Any text containing "http-response" anywhere is taken as a complete stub already. Anything else
 * is converted by toHttpStub.
 */
fun toStubResponse(json: String): JSONObjectValue =
    if (json.contains("http-response")) json.parsedJSONObject()
    else toHttpStub(json)
