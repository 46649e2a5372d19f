/*
 * Turns a captured query and its results into a JSON stub file with a random UUID name in the
 * given directory, and returns the written File. writeStubFile first converts each result row
 * through SqlValues.toValue. It then builds either a query stub, holding the query and the
 * response, or an HTTP exchange stub that sends the SQL as a POST body.
 */
package io.ralraro.jdbc.stub2

import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.NumberValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import java.io.File
import java.util.UUID

fun writeStubFile(
    sql: String,
    parameters: List<Any?>,
    responses: List<Map<String, Any?>>,
    directoryPath: String,
    affectedRows: Int?,
    isHttpExchange: Boolean,
    verbose: Boolean
): File {
    val rows = responses.map { response ->
        JSONObjectValue(response.mapValues { toValue(it.value) })
    }
    // Without parameters the SQL is kept as plain text; otherwise SqlValues.bindParameters merges
    // the parameters into the query value.
    val query = if (parameters.isEmpty())
        StringValue(sql) else bindParameters(sql, parameters)
    val value = if (isHttpExchange)
        buildHttpExchange(parameters, sql, rows) else buildQueryStub(affectedRows, rows, query)

    val filePath = "$directoryPath/${UUID.randomUUID()}.json"
    File(filePath).writeText(value.toStringValue().toStringLiteral())
    if(verbose) {
        println("Created stub file $filePath")
    }
    return File(filePath)
}

private fun buildQueryStub(
    affectedRows: Int?,
    rows: List<JSONObjectValue>,
    query: Value
): JSONObjectValue {
    // A non-null affectedRows takes precedence: the response then holds only the count, and the
    // captured rows are left out.
    val response = if (affectedRows != null) {
        JSONObjectValue(
            mapOf("affectedRows" to NumberValue(affectedRows))
        )
    } else {
        JSONObjectValue(
            mapOf("rows" to JSONArrayValue(rows))
        )
    }

    return JSONObjectValue(
        mapOf(
            "query" to query,
            "response" to response
        )
    )
}

/**
 * Always answers with status 200 and the rows; affectedRows plays no part in this form.
 */
private fun buildHttpExchange(
    parameters: List<Any?>,
    sql: String,
    rows: List<JSONObjectValue>
): JSONObjectValue = JSONObjectValue(
    mapOf(
        "http-request" to JSONObjectValue(
            mapOf(
                "method" to StringValue("POST"),
                "path" to StringValue("/"),
                "body" to if (parameters.isEmpty())
                    StringValue(sql) else bindParameters(sql, parameters)
            )
        ),
        "http-response" to JSONObjectValue(
            mapOf(
                "status" to NumberValue(200),
                "body" to JSONObjectValue(
                    mapOf(
                        "rows" to JSONArrayValue(rows)
                    )
                )
            )
        )
    )
)
