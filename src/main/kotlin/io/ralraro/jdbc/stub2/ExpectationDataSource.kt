/*
 * Wraps a JDBC data source in a P6Spy proxy whose listener turns each executed statement into a
 * QueryLog holding its SQL, its bound parameters, and either the rows it returned or its affected
 * row count. Each finished QueryLog is appended to a shared vector. A background thread started in
 * the constructor wakes every five seconds and writes stub files for the entries past
 * processedCount, skipping those that an already-loaded expectation matches unless filtering is
 * off. waitUntilWritten polls until that thread catches up, and close calls it before interrupting
 * the thread.
 */
package io.ralraro.jdbc.stub2

import com.p6spy.engine.common.CallableStatementInformation
import com.p6spy.engine.common.PreparedStatementInformation
import com.p6spy.engine.common.ResultSetInformation
import com.p6spy.engine.common.StatementInformation
import com.p6spy.engine.event.JdbcEventListener
import com.p6spy.engine.spy.P6DataSource
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.Value
import java.io.Closeable
import java.io.File
import java.io.PrintWriter
import java.nio.file.Files
import java.nio.file.Paths
import java.sql.Connection
import java.sql.ResultSet
import java.sql.SQLException
import java.util.Vector
import java.util.logging.Logger
import javax.sql.DataSource

/**
 * Acts as a drop-in DataSource: every DataSource method forwards to the spying delegate, so
 * callers' queries are recorded as a side effect.
 */
class ExpectationDataSource(
    dataSource: DataSource,
    private val tableName: String,
    private val directoryPath: String,
    private val typeInfoName: String,
    fetchTypeInfo: Boolean = false
) : Closeable, DataSource {
    /**
     * A four-argument call resolves to this constructor rather than to the primary's default, so
     * it fetches type info unless false is passed explicitly.
     */
    constructor(dataSource: DataSource, tableName: String, directoryPath: String, typeInfoName: String) : this(
        dataSource,
        tableName,
        directoryPath,
        typeInfoName,
        fetchTypeInfo = true
    )

    /**
     * Written by listener callbacks and read by index from the writer thread. Entries are only
     * appended, never removed, so indices stay stable.
     */
    private val recordings: Vector<QueryLog> = Vector()
    /**
     * Index of the first recording the writer has not handled yet; every read and write is inside
     * synchronized(this).
     */
    private var processedCount = 0
    private val expectations: List<QueryMatcher>
    private val writerThread: Thread
    /**
     * Holds the P6Spy wrapper built in init, and every override below forwards to it.
     */
    var delegate: DataSource
    /**
     * When false, the writer turns every recording into a stub without consulting the loaded
     * expectations.
     */
    var filterEnabled = true
    var overwriteStubs = false
    var verbose = true

    init {
        // The canonical path is used only for creating the directory and logging; later file
        // access uses directoryPath as given.
        var canonicalDir = File(directoryPath)
        canonicalDir = canonicalDir.getCanonicalFile()
        if (!canonicalDir.exists()) {
            println("Creating DB expectations directory " + canonicalDir.getPath())
            canonicalDir.mkdirs()
        }

        println("Loading existing DB expectations from directory " + canonicalDir.getPath())
        // listFiles returns null for an unreadable path, which becomes an empty list; only files
        // with a json extension are loaded.
        val files: Array<File> = canonicalDir.listFiles()?.filter {
            it.extension == "json"
        }.orEmpty().toTypedArray()

        // Loaded once here, so stubs written later by this instance are not used for matching.
        expectations = files.map {
            QueryMatcher.fromFile(it)
        }
        // Created here but started only at the end of init, once every field runStubWriter reads
        // has been assigned.
        writerThread = Thread(Runnable { this.runStubWriter() })
        if (fetchTypeInfo) {
            // Uses the raw data source rather than the spy, so this metadata lookup is never
            // recorded as a query.
            dataSource.connection.use { connection ->
                connection.metaData.typeInfo.use { typeInfo -> writeTypeInfo(typeInfo) }
            }
        }

        Files.createDirectories(Paths.get(directoryPath))
        delegate = wrapWithListener(dataSource)
        writerThread.start()
    }

    // Writes the type info rows once; an existing file is left untouched.
    fun writeTypeInfo(resultSet: ResultSet) {
        // The type info file is named after typeInfoName with a typeinfo extension inside
        // directoryPath.
        val typeInfoFile = typeInfoFile(directoryPath, typeInfoName)

        if (typeInfoFile.exists()) return

        val rows = mutableListOf<JSONObjectValue>()
        while (resultSet.next()) {
            val row = mutableMapOf<String, Value>()
            (1..resultSet.metaData.columnCount).forEach { index ->
                val column = resultSet.metaData.getColumnName(index)
                row[column] = toValue(resultSet.getObject(index))
            }
            rows.add(JSONObjectValue(row))
        }

        val typeInfoValue = JSONArrayValue(rows)
        println("Writing initial TypeInfo ResultSet to " + typeInfoFile.canonicalPath)
        typeInfoFile.writeText(typeInfoValue.toStringLiteral())
    }

    // A query is recorded only when no existing expectation matches it.
    private fun shouldRecord(q: QueryLog): Boolean {
        // With no expectations loaded, none() is true and every query is recorded.
        return expectations.none { e -> e.matches(q.toSqlLiteral()) }
    }

    override fun close() {
        // Polls once a second until the writer has handled everything, then interrupts it; the
        // interrupt ends the thread at its next sleep.
        waitUntilWritten(1000)
        if (writerThread.isAlive) {
            writerThread.interrupt()
        }
    }

    /**
     * millis is the polling interval, not a timeout: the method returns only when processedCount
     * reaches the recording count.
     */
    fun waitUntilWritten(millis: Int) {
        var processed: Int
        processed = synchronized(this) {
            processedCount
        }
        // recordings.size is re-read on every pass, so queries recorded while waiting extend the
        // wait.
        while (processed < recordings.size) {
            try {
                Thread.sleep(millis.toLong())
            } catch (e: InterruptedException) {
                throw RuntimeException(e)
            }
            processed = synchronized(this) {
                processedCount
            }
        }
    }

    private fun wrapWithListener(dataSource: DataSource): DataSource {
        val dataSourceSpy = P6DataSource(dataSource)

        // Each time P6Spy asks the factory for a listener it gets a new one, with its own
        // currentQuery.
        dataSourceSpy.setJdbcEventListenerFactory { ExpectationListener() }

        return dataSourceSpy
    }

    override fun getConnection(): Connection {
        return delegate!!.connection
    }

    override fun getConnection(username: String, password: String): Connection {
        return delegate!!.getConnection(username, password)
    }

    override fun <T> unwrap(iface: Class<T>): T {
        return delegate!!.unwrap(iface)
    }

    @Throws(SQLException::class)
    override fun isWrapperFor(iface: Class<*>?): Boolean {
        return delegate!!.isWrapperFor(iface)
    }

    override fun getLogWriter(): PrintWriter {
        return delegate!!.logWriter
    }

    override fun setLogWriter(out: PrintWriter) {
        delegate!!.logWriter = out
    }

    @Throws(SQLException::class)
    override fun setLoginTimeout(seconds: Int) {
        delegate!!.loginTimeout = seconds
    }

    @Throws(SQLException::class)
    override fun getLoginTimeout(): Int {
        return delegate!!.loginTimeout
    }

    override fun getParentLogger(): Logger {
        return delegate!!.parentLogger
    }

    // Periodically turns newly recorded queries into stub files until interrupted.
    private fun runStubWriter() {
        var lastIndex: Int
        while (true) {
            try {
                // Only the entries between the last processed index and the size read here are
                // handled. For example, with processedCount 3 and five recordings, indices 3 and 4
                // are written and processedCount becomes 5; anything added meanwhile waits for the
                // next pass.
                lastIndex = synchronized(this) {
                    processedCount
                }
                if (lastIndex < recordings.size) {
                    val end = recordings.size
                    var count = 0
                    for (i in lastIndex..<end) {
                        try {
                            val q: QueryLog? = recordings.get(i)
                            val shouldRecord = if (!filterEnabled) true else shouldRecord(q!!)
                            if (shouldRecord) {
                                q!!.createStubFile(File(directoryPath), overwriteStubs)
                                count++
                            }
                        } catch (e: Throwable) {
                            println(e.message)
                            e.printStackTrace()
                        }
                    }

                    println("Stubs created: " + count)
                    // Published under the same lock that waitUntilWritten and later passes read it
                    // with.
                    synchronized(this) {
                        processedCount = end
                    }
                }
                // Thread.sleep throws InterruptedException when the thread is interrupted during
                // or before it, which is how close stops this loop.
                Thread.sleep(5000)
            } catch (e: InterruptedException) {
                println("The stub writer thread was interrupted and has shut down.")
                return
            }
        }
    }

    /**
     * Inner, so callbacks can append to the enclosing instance's recordings and read verbose and
     * tableName.
     */
    inner class ExpectationListener : JdbcEventListener() {
        /**
         * Accumulates the SQL, parameters and rows across several callbacks until the statement
         * finishes.
         */
        var currentQuery = QueryLog()

        private fun logQuery(source: String, type: String, sql: String?) {
            if (verbose) println("Query from " + source + " using " + type + ": " + sql)
        }

        /**
         * Adds the same object, so each caller replaces currentQuery right after saving; otherwise
         * later callbacks would change the saved entry.
         */
        private fun saveQuery() {
            println("Recording query: " + currentQuery.sql)
            recordings.add(currentQuery)
        }
        override fun onAfterExecuteBatch(
            statementInformation: StatementInformation?,
            timeElapsedNanos: Long,
            updateCounts: IntArray,
            e: SQLException?
        ) {
            logQuery("onAfterExecuteBatch", "StatementInformation", statementInformation?.sql)
            super.onAfterExecuteBatch(statementInformation, timeElapsedNanos, updateCounts, e)
        }

        override fun onAfterCallableStatementSet(
            statementInformation: CallableStatementInformation?,
            parameterName: String?,
            value: Any?,
            e: SQLException?
        ) {
            logQuery("onAfterCallableStatementSet", "CallableStatementInformation", statementInformation?.sql)
            super.onAfterCallableStatementSet(statementInformation, parameterName, value, e)
        }

        override fun onAfterExecute(
            statementInformation: StatementInformation?,
            timeElapsedNanos: Long,
            sql: String?,
            e: SQLException?
        ) {
            logQuery("onAfterExecute", "StatementInformation", statementInformation?.sql)
            super.onAfterExecute(statementInformation, timeElapsedNanos, sql, e)
        }

        override fun onAfterExecuteUpdate(
            statementInformation: PreparedStatementInformation?,
            timeElapsedNanos: Long,
            rowCount: Int,
            e: SQLException?
        ) {
            logQuery("onAfterExecuteUpdate", "PreparedStatementInformation", statementInformation?.sql)
            // Updates produce no result set, so the query is saved at once with rowCount as its
            // affected rows.
            currentQuery.updateSql(statementInformation?.sql)
            currentQuery.affectedRows = rowCount
            saveQuery()
            currentQuery = QueryLog()
            super.onAfterExecuteUpdate(statementInformation, timeElapsedNanos, rowCount, e)
        }

        override fun onAfterExecuteUpdate(
            statementInformation: StatementInformation?,
            timeElapsedNanos: Long,
            sql: String?,
            rowCount: Int,
            e: SQLException?
        ) {
            logQuery("onAfterExecuteUpdate", "PreparedStatementInformation", statementInformation?.sql)
            currentQuery.updateSql(statementInformation?.sql)
            currentQuery.affectedRows = rowCount
            saveQuery()
            currentQuery = QueryLog()
            super.onAfterExecuteUpdate(statementInformation, timeElapsedNanos, sql, rowCount, e)
        }

        override fun onAfterExecuteQuery(
            statementInformation: StatementInformation?,
            timeElapsedNanos: Long,
            sql: String,
            e: SQLException?
        ) {
            logQuery("onAfterExecuteQuery", "StatementInformation", statementInformation?.sql)
            // Queries are only tagged with their SQL here; saving waits until the result set has
            // been read through.
            currentQuery.updateSql(statementInformation?.sql)
            super.onAfterExecuteQuery(statementInformation, timeElapsedNanos, sql, e)
        }

        override fun onAfterExecuteQuery(
            statementInformation: PreparedStatementInformation,
            timeElapsedNanos: Long,
            e: SQLException?
        ) {
            logQuery("onAfterExecuteQuery", "PreparedStatementInformation", statementInformation.sql)
            currentQuery.updateSql(statementInformation.sql)
            super.onAfterExecuteQuery(statementInformation, timeElapsedNanos, e)
        }

        override fun onAfterExecute(
            statementInformation: PreparedStatementInformation,
            timeElapsedNanos: Long,
            e: SQLException?
        ) {
            logQuery("onAfterExecute", "PreparedStatementInformation", statementInformation.sql)
            currentQuery.updateSql(statementInformation.sql)
            super.onAfterExecute(statementInformation, timeElapsedNanos, e)
        }

        override fun onAfterPreparedStatementSet(
            statementInformation: PreparedStatementInformation,
            parameterIndex: Int,
            value: Any?,
            e: SQLException?
        ) {
            logQuery("onAfterPreparedStatementSet", "PreparedStatementInformation", statementInformation.sql)
            currentQuery.updateSql(statementInformation.sql)
            // Bound parameters accumulate by index until the query is saved or reset.
            currentQuery.addParameter(parameterIndex, value)
            super.onAfterPreparedStatementSet(statementInformation, parameterIndex, value, e)
        }

        override fun onAfterResultSetNext(
            resultSetInformation: ResultSetInformation,
            timeElapsedNanos: Long,
            hasNext: Boolean,
            e: SQLException?
        ) {
            // When next() fails, the partly captured query is discarded instead of being saved.
            if (e != null) {
                println("No ResultSet, got exception in onAfterResultSetNext")
                println(e.message)
                e.printStackTrace()
                currentQuery = QueryLog()
            } else {
                // The query is saved only when next() returns false; a result set that is not read
                // to the end is not saved here.
                if (!hasNext) {
                    // Queries touching the excluded table are not recorded.
                    if (!currentQuery.sql.contains(tableName)) saveQuery()
                    currentQuery = QueryLog()
                } else {
                    try {
                        // Each successful next() captures the current row into the query's
                        // response.
                        currentQuery.captureResponse(resultSetInformation)
                    } catch (ex: SQLException) {
                        throw RuntimeException(ex)
                    }
                    super.onAfterResultSetNext(resultSetInformation, timeElapsedNanos, hasNext, e)
                }
            }
        }
    }
}
