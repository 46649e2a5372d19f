/*
 * Turns one recorded SQL call into a JSON stub and writes it to a new file in a directory. Result
 * rows become JSON objects, and the SQL is merged with its parameters when there are any. The stub
 * has one of two shapes: a query/response stub, or an HTTP request/response pair that carries the
 * SQL as the POST body. The created file is returned.
 */
package io.ralraro.jdbc.mock

import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.NumberValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import io.ralraro.jdbc.stub2.bindParameters
import io.ralraro.jdbc.stub2.toValue
import java.io.File
import java.util.UUID

fun createStubFile(
    sql: String,
    parameterValues: List<Any?>,
    responseRows: List<Map<String, Any?>>,
    path: String,
    affectedRows: Int?,
    httpStub: Boolean,
    verbose: Boolean
): File {
    val responseRowsList = responseRows.map { row ->
        JSONObjectValue(row.mapValues { toValue(it.value) })
    }

    // With no parameters the SQL text is stored exactly as given; otherwise bindParameters builds
    // the value from the SQL and its parameters.
    val sqlValue = if (parameterValues.isEmpty()) {
        StringValue(sql)
    } else {
        bindParameters(sql, parameterValues)
    }

    val stubContent = if (httpStub) {
        buildHttpStub(parameterValues, sql, responseRowsList)
    } else {
        buildAffectedRowsStub(affectedRows, responseRowsList, sqlValue)
    }

    // The path names a directory and the file name is a random UUID, so every call creates a new
    // file and never overwrites an existing one.
    val filePath = "$path/${UUID.randomUUID()}.json"
    File(filePath).writeText(stubContent.toStringValue().toStringLiteral())

    if (verbose) {
        println("Created stub file $filePath")
    }

    return File(filePath)
}

private fun buildAffectedRowsStub(affectedRows: Int?, responseRowsList: List<JSONObjectValue>, sqlValue: Value): JSONObjectValue {
    // A non-null affectedRows takes priority, so any recorded rows are dropped from this stub. For
    // example, affectedRows=3 gives {"affectedRows":3}.
    val responseValue = if (affectedRows != null) {
        JSONObjectValue(mapOf("affectedRows" to NumberValue(affectedRows)))
    } else {
        JSONObjectValue(mapOf("rows" to JSONArrayValue(responseRowsList)))
    }

    return JSONObjectValue(
        mapOf(
            "query" to sqlValue,
            "response" to responseValue
        )
    )
}

/**
 * This stub never uses affectedRows. A request is POST to "/" with the SQL as its body, and the
 * response is always status 200 with the rows.
 */
private fun buildHttpStub(parameterValues: List<Any?>, sql: String, responseRowsList: List<JSONObjectValue>): JSONObjectValue {
    val sqlValue = if (parameterValues.isEmpty()) StringValue(sql)
    else bindParameters(sql, parameterValues)
    return JSONObjectValue(
        mapOf(
            "http-request" to JSONObjectValue(
                mapOf(
                    "method" to StringValue("POST"),
                    "path" to StringValue("/"),
                    "body" to sqlValue
                )
            ),
            "http-response" to JSONObjectValue(
                mapOf(
                    "status" to NumberValue(200),
                    "body" to JSONObjectValue(
                        mapOf("rows" to JSONArrayValue(responseRowsList))
                    )
                )
            )
        )
    )
}
