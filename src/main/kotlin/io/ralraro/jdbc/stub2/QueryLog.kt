/*
 * Collects one intercepted JDBC statement: its SQL, bound parameters, result rows taken from p6spy
 * ResultSetInformation and an optional affected-row count. Callers fill it through updateSql,
 * addParameter and captureResponse or addResponse. It is then turned into a stub file via
 * writeStubFile, into a bound SQL literal via SqlValues, or into readable log text.
 */
package io.ralraro.jdbc.stub2

import com.p6spy.engine.common.ResultSetInformation
import java.io.File

class QueryLog {
    var sql = ""
        private set
    /**
     * Keyed by parameter index, so a second value for the same index replaces the first here,
     * while parameters below gets that value appended again.
     */
    var parameterMap = HashMap<Int, Any?>()
    var parameters = ArrayList<Any?>()
    var responses = ArrayList<Map<String, Any?>>()
    var affectedRows: Int? = null

    // Replaces the SQL only when a non-null, different statement is given
    fun updateSql(new: String?) {
        if (new == null) return
        if (new == sql) return
        sql = new
    }

    fun addParameter(index: Int, value: Any?) {
        parameterMap[index] = value
        parameters.add(value)
    }

    fun addResponse(response: Map<String, Any?>) {
        responses.add(response)
    }

    fun captureResponse(resultSetInformation: ResultSetInformation) {
        val rs = resultSetInformation.resultSet
        val meta = rs.metaData
        val columnCount = meta.columnCount
        val valueMap = HashMap<String, Any?>()
        // JDBC column indexes start at 1, and only the row the result set currently points at is
        // read; a repeated column name keeps its last value.
        for (i in 1..columnCount) {
            val columnName = meta.getColumnName(i)
            val value = rs.getObject(i)
            valueMap[columnName] = value
        }
        // A result set with no columns adds no row.
        if (valueMap.isNotEmpty())
            this.responses.add(valueMap)
    }

    fun createStubFile(directoryPath: File, isHttpExchange: Boolean): File {
        return writeStubFile(sql, parameters, responses, directoryPath.absolutePath, affectedRows, isHttpExchange, false)
    }

    fun toSqlLiteral(): String {
        return bindParameters(sql, parameters).toStringLiteral()
    }

    fun toLogString(): String {
        val paramsString = parameterMap.map { (k, v) ->
            "$k=[${v?.javaClass?.name ?: "null value"}] ${v ?: "NULL"}"
        }.joinToString(separator = "\n")
        val rowsString = responses.joinToString("\n", transform = { row ->
            row.entries.joinToString(separator = " ") { (k, v) ->
                if (v != null)
                    "$k=[${v.javaClass.name}] $v"
                else
                    "$k=null"
            }

        })
        return """
            SQL: $sql
            PARAMETERS:
            $paramsString
            AFFECTED ROWS: $affectedRows
            RESPONSE:
            $rowsString
        """.trimIndent()
    }
}
