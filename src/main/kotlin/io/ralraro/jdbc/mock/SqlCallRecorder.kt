/*
 * Gathers the details of one JDBC call as it runs: the SQL text, the bound parameters, the result
 * rows and the affected-row count. The collected data can be printed by describe, turned into a
 * literal SQL string, or passed to createStubFile to write a stub.
 */
package io.ralraro.jdbc.mock

import com.p6spy.engine.common.ResultSetInformation
import io.ralraro.jdbc.stub2.bindParameters
import java.io.File

class SqlCallRecorder {
    var sql: String = ""
        private set
    /**
     * Keyed by parameter index, so binding the same index twice keeps only the last value.
     */
    var parameters: HashMap<Int, Any?> = HashMap()
    /**
     * Adds every bind in call order, including repeats, and this order is what gets substituted
     * into the SQL.
     */
    var parameterValues: ArrayList<Any?> = ArrayList()
    var responseRows: ArrayList<Map<String, Any?>> = ArrayList()
    var affectedRows: Int? = null

    /**
     * A null value leaves the previously recorded SQL unchanged.
     */
    fun updateSql(value: String?) {
        if (value != null && sql != value) {
            sql = value
        }
    }

    fun addParameter(index: Int, value: Any?) {
        this.parameters[index] = value
        this.parameterValues.add(value)
    }

    fun addResponseRow(row: Map<String, Any?>) {
        this.responseRows.add(row)
    }

    fun describe(): String {
        val parameterDescription = parameters.map { (key, value) ->
            "$key=[${value?.javaClass?.name ?: "null value"}] ${value ?: "NULL"}"
        }
        return """
            SQL: $sql
            PARAMETERS:
            ${parameterDescription.joinToString(separator = "\n")}
            AFFECTED ROWS: $affectedRows
            RESPONSE:
            ${responseRows.joinToString(separator = "\n") { formatRow(it) }}
        """.trimIndent()
    }

    private fun formatRow(row: Map<String, Any?>): String {
        return row.entries.joinToString(separator = " ") { (key, value) ->
            if (value != null) "$key=[${value.javaClass.name}] $value" else "$key=null"
        }
    }


    /**
     * Reads only the row the result set is currently on, using 1-based column indexes. A result
     * with zero columns adds no row. If two columns share a name, the later one overwrites the
     * earlier one.
     */
    fun captureResultSet(info: ResultSetInformation) {
        val rs = info.resultSet
        val resultSetMetadata = rs.metaData
        val columns = resultSetMetadata.columnCount
        val row = HashMap<String, Any?>()

        for (i in 1..columns) {
            val columnName = resultSetMetadata.getColumnName(i)
            row[columnName] = rs.getObject(i)
        }
        if (row.isNotEmpty()) {
            addResponseRow(row)
        }
    }

    /**
     * The path is used as the target directory, and verbose output is turned off.
     */
    fun writeStubFile(file: File, httpStub: Boolean): File {
        return createStubFile(sql, parameterValues, responseRows, file.absolutePath, affectedRows, httpStub, false)
    }

    fun toStringLiteralSql(): String {
        return bindParameters(sql, parameterValues).toStringLiteral()
    }
}
