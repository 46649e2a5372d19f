/*
 * Captures one JDBC query's SQL, bound parameters, affected-row count and result rows, then writes
 * them to a JSON stub file with a random UUID name. A QueryRecording gathers data through setSQL,
 * addParameter and addRow. createStubFile passes that data to writeStub, which turns row values
 * into Ralraro values and builds either a legacy HTTP-style stub or a query/response stub. Rows
 * come from p6spy ResultSetInformation, one current result-set row at a time.
 */
package io.ralraro.jdbc.stub

import com.p6spy.engine.common.ResultSetInformation
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.NumberValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import java.io.File
import java.util.UUID

class QueryRecording {
    var affectedRows: Int? = null
    var sql: String = ""
        private set
    /**
     * The map keeps only the last value for each index, while parametersAsList keeps every call in
     * order. Stubs and fullQuery use the list, so setting index 1 twice gives one map entry but
     * two list entries.
     */
    var parameters = hashMapOf<Int, Any?>()
    var parametersAsList: ArrayList<Any?> = arrayListOf()
    var rows = arrayListOf<Map<String, Any?>>()

    /**
     * A null or unchanged SQL leaves the stored value as it is.
     */
    fun setSQL(sql: String?) {
        if (sql != null && this.sql != sql) {
            this.sql = sql
        }
    }

    fun addParameter(parameterIndex: Int, value: Any?) {
        parameters[parameterIndex] = value
        parametersAsList.add(value)
    }

    fun addRow(row: Map<String, Any?>) {
        rows.add(row)
    }

    /**
     * Each parameter shows its index, runtime class name and value; nulls print as "null value"
     * and NULL.
     */
    fun toLoggableString(): String = """
            SQL: $sql
            PARAMETERS:
            ${parameters.map { (parameterIndex, value) -> "$parameterIndex=[${value?.javaClass?.name ?: "null value"}] ${value ?: "NULL"}" }.joinToString("\n")}
            AFFECTED ROWS: $affectedRows
            RESPONSE:
            ${rows.joinToString("\n") { row -> row.entries.joinToString(" ") { (columnName, value) -> if (value != null) "$columnName=[${value::class.java.name}] $value" else "$columnName=null" } }}
        """.trimIndent()

    /**
     * Reads columns 1..columnCount of the current row by index; a repeated column name overwrites
     * the earlier value, and zero columns add no row.
     */
    fun addRow(resultSetInformation: ResultSetInformation) {
        val resultSet = resultSetInformation.resultSet
        val metaData = resultSet.metaData
        val totalColumns = metaData.columnCount
        val row = hashMapOf<String, Any?>()

        for (i in 1..totalColumns) {
            val key = metaData.getColumnName(i)
            row[key] = resultSet.getObject(i)
        }

        if (row.isNotEmpty())
            addRow(row)
    }

    fun createStubFile(stubDirectory: File, recordLegacyFormat: Boolean): File =
        writeStub(sql, parametersAsList, rows, stubDirectory.absolutePath, affectedRows, recordLegacyFormat, false)

    fun fullQuery(): String = combineQueryWithParams(sql, parametersAsList).toStringLiteral()
}

fun writeStub(
    query: String,
    params: List<Any?>,
    rawRows: List<Map<String, Any?>>,
    stubDirectory: String,
    affectedRows: Int?,
    recordLegacyFormat: Boolean,
    verbose: Boolean = false
): File {
    val rows =
        rawRows.map { row -> JSONObjectValue(row.mapValues { (_, value) ->
            anyToRalraroValue(value)
        }) }
    // With no parameters the query stays a plain string; otherwise it is combined with its
    // parameters.
    val combined = if(params.isEmpty()) StringValue(query) else combineQueryWithParams(query, params)
    val stub = if(recordLegacyFormat)
        buildLegacyStub(params, query, rows)
    else
        buildAffectedRowsStub(affectedRows, rows, combined)

    // A random name makes each call write a new file; the directory must already exist for
    // writeText to succeed.
    val outfileName = "$stubDirectory/${UUID.randomUUID()}.json"
    File(outfileName).writeText(stub.toStringValue().toStringLiteral())

    if(verbose)
        println("Created stub file $outfileName")

    return File(outfileName)
}

private fun buildAffectedRowsStub(
    affectedRows: Int?,
    rows: List<JSONObjectValue>,
    query: Value
): JSONObjectValue {
    // When affectedRows is set, the response holds only the count and the rows are left out.
    val response = if( affectedRows != null) JSONObjectValue(mapOf("affectedRows" to NumberValue(affectedRows))) else JSONObjectValue(mapOf("rows" to JSONArrayValue(rows)))

    return JSONObjectValue(
        mapOf(
            "query" to query,
            "response" to response
        )
    )
}

private fun buildLegacyStub(
    params: List<Any?>,
    query: String,
    rows: List<JSONObjectValue>
): JSONObjectValue {
    val body =
        if(params.isEmpty())
            StringValue(query)
        else combineQueryWithParams(query, params)

    // The legacy shape is a POST to "/" with the query as its body, answered with status 200 and
    // the rows.
    return JSONObjectValue(
        mapOf(
            "http-request" to JSONObjectValue(mapOf(
                "method" to StringValue("POST"),
                "path" to StringValue("/"),
                "body" to body
            )),
            "http-response" to JSONObjectValue(mapOf(
                "status" to NumberValue(200),
                "body" to JSONObjectValue(mapOf("rows" to JSONArrayValue(rows)))
            ))
        )
    )
}
