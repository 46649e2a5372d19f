/*
 * Loads the expectation files of a stub directory into a DatabaseStub and hands out a DataSource
 * whose connections answer every statement through that stub. The (port, directory) form builds an
 * embedded JdbcStub on localhost, which starts its own stub server; shutdown closes the stub.
 */
package io.ralraro.jdbc.stub2

import com.mockrunner.jdbc.CallableStatementResultSetHandler
import com.mockrunner.jdbc.PreparedStatementResultSetHandler
import com.mockrunner.jdbc.StatementResultSetHandler
import com.mockrunner.mock.jdbc.MockConnection
import com.mockrunner.mock.jdbc.MockDataSource
import com.mockrunner.mock.jdbc.MockParameterMap
import com.mockrunner.mock.jdbc.MockResultSet
import io.ralraro.jdbc.mock.JdbcStub
import io.ralraro.jdbc.mock.populateResultSet
import java.io.File
import javax.sql.DataSource

/**
 * Holds one DatabaseStub and loads into it, sorted by file name, every .json file directly inside
 * the given directory. A null path, or one that File.listFiles cannot list, loads nothing.
 * Non-json files, such as a .typeinfo file, are skipped.
 */
class DataSourceHolder(private val stub: DatabaseStub, stubDirectoryPath: String?, verbose: Boolean) {
    /**
     * Builds an embedded JdbcStub on localhost at the given port, with loading messages turned
     * off.
     */
    constructor(port: Int, expectationsDirectory: String) :
        this(JdbcStub("localhost", port, "Unnamed Datasource"), expectationsDirectory, false)

    /**
     * Built on first read and then reused. Each direct call to createDataSource builds another
     * DataSource with new handlers, but it still answers through the same stub.
     */
    val dataSource: DataSource by lazy { createDataSource() }

    init {
        stubDirectoryPath?.let { File(it).listFiles() }.orEmpty()
            .filter { it.extension == "json" }.sortedBy { it.name }.forEach { file ->
                if (verbose) println("Loading stub ${file.canonicalPath}")
                // A file the stub rejects throws here, out of the constructor, and any files that
                // sort after it are not loaded.
                stub.loadStub(file)
            }
    }

    /**
     * Plain and prepared statements go to the handlers below. Callable statements get a bare
     * Mockrunner handler and never reach the stub.
     */
    fun createDataSource(): DataSource = MockDataSource().apply {
        setupConnection(MockConnection(StubStatementHandler(), StubPreparedStatementHandler(), CallableStatementResultSetHandler()))
    }

    /**
     * For the (port, directory) form, closing the JdbcStub releases its port, as JobsTest checks
     * by binding that port again.
     */
    fun shutdown() = stub.close()

    private fun execute(sql: String, parameters: List<Any?>): StubResponse {
        // The cast is unchecked because generics are erased, so null parameters reach the stub
        // unchanged. The third argument is always an empty list here.
        @Suppress("UNCHECKED_CAST")
        return stub.execute(sql, parameters as List<Any>, emptyList())
    }

    private fun resultSet(json: String?) = MockResultSet("stub").also { populateResultSet(json, it) }

    private inner class StubStatementHandler : StatementResultSetHandler() {
        /**
         * Each of the three overrides sends its own execute to the stub. One statement therefore
         * reaches the stub once for every one of these methods that Mockrunner calls. A null
         * affectedRows or generatedKeys gives null.
         */
        override fun getResultSets(sql: String) = arrayOf(resultSet(execute(sql, emptyList()).rows))
        override fun getUpdateCounts(sql: String) = execute(sql, emptyList()).affectedRows?.let { arrayOf(it) }
        override fun getGeneratedKeys(sql: String) = execute(sql, emptyList()).generatedKeys?.let { resultSet(it) }
    }

    private inner class StubPreparedStatementHandler : PreparedStatementResultSetHandler() {
        /**
         * Parameter indices are 1-based. If indices 1 and 2 are set, the result is [p1, p2]. If
         * only index 2 is set, size is 1, so the result is [get(1)], which is null, and the value
         * at index 2 is dropped.
         */
        private fun MockParameterMap.inOrder() = (1..size).map { get(it) }

        override fun getResultSets(sql: String, parameters: MockParameterMap) =
            arrayOf(resultSet(execute(sql, parameters.inOrder()).rows))
        override fun getUpdateCounts(sql: String, parameters: MockParameterMap) =
            execute(sql, parameters.inOrder()).affectedRows?.let { arrayOf(it) }
        override fun getGeneratedKeys(sql: String, parameters: MockParameterMap) =
            execute(sql, parameters.inOrder()).generatedKeys?.let { resultSet(it) }
    }
}
