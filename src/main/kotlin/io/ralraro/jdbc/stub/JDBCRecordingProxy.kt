/*
 * Wraps a JDBC DataSource in a P6Spy data source so that queries run through it are captured with
 * their parameters and result rows, then written to disk as stub files. A listener built by the
 * P6Spy factory assembles a QueryRecording as statement callbacks fire. It appends the recording
 * to a shared Vector when an update completes or a result set is read to its end. A background
 * thread wakes every five seconds and writes every recording past processedCount, skipping those
 * that match expectations loaded from the stub directory's JSON files when recordMissingQueries is
 * set. close waits until the writer has caught up and then interrupts it; the top-level helpers
 * turn JDBC values into Ralraro values or SQL literals.
 */
package io.ralraro.jdbc.stub

import com.p6spy.engine.common.CallableStatementInformation
import com.p6spy.engine.common.PreparedStatementInformation
import com.p6spy.engine.common.ResultSetInformation
import com.p6spy.engine.common.StatementInformation
import com.p6spy.engine.event.JdbcEventListener
import com.p6spy.engine.spy.P6DataSource
import io.ralraro.core.value.BooleanValue
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.NullValue
import io.ralraro.core.value.NumberValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import io.ralraro.jdbc.stub2.QueryMatcher
import java.io.Closeable
import java.io.File
import java.io.PrintWriter
import java.nio.file.Files
import java.nio.file.Paths
import java.sql.Connection
import java.sql.Date
import java.sql.ResultSet
import java.sql.SQLException
import java.sql.Time
import java.sql.Timestamp
import java.util.Vector
import java.util.logging.Logger
import javax.sql.DataSource

class JDBCRecordingProxy(
    rawDataSource: DataSource,
    private val validationQuery: String,
    private val stubDirectory: String,
    private val dataSourceName: String,
    recordInitialTypeInfo: Boolean = false
) : Closeable, DataSource {

    /**
     * Listener callbacks append here and the writer thread reads entries by index. Vector
     * synchronizes each call, and entries are never removed, so indices stay stable.
     */
    private val recordings = Vector<QueryRecording>()
    /**
     * Count of recordings the writer has handled; read and written only inside synchronized(this),
     * and only the writer thread advances it.
     */
    private var processedCount = 0
    /**
     * Loaded once in init, so only files present at startup suppress recording; stubs written
     * during this run are not added.
     */
    private val expectations: List<QueryMatcher>

    /**
     * Set to the spy in init, and every DataSource override delegates to it; assigning a different
     * source here would bypass the recording listener.
     */
    var dataSource: DataSource
    /**
     * When true, recordings matching a loaded expectation are skipped; when false, every recording
     * is written. The writer reads it on each pass.
     */
    var recordMissingQueries = true
    var recordInLegacyFormat = false
    /**
     * Gates only the per-callback query printing in logQuery, not the "Recording query" or "Stubs
     * created" output.
     */
    var verbose = true
    private val stubWriterThread: Thread

    /**
     * Kotlin chooses this overload over the primary constructor's default for a plain
     * four-argument call, so such callers get the type-info file written.
     */
    constructor(
        rawDataSource: DataSource,
        validationQuery: String,
        stubDirectory: String,
        dataSourceName: String
    ) : this(rawDataSource, validationQuery, stubDirectory, dataSourceName, true)

    /**
     * Expectations are loaded before the writer starts, and the thread is started last so it never
     * runs before dataSource is assigned.
     */
    init {
        val dir = File(stubDirectory).canonicalFile

        if (!dir.exists()) {
            println("Creating DB expectations directory ${dir.path}")
            dir.mkdirs()
        }

        println("Loading existing DB expectations from directory ${dir.path}")
        // listFiles returns null when the path is not a readable directory, and orEmpty turns that
        // into no expectations; a failure in QueryMatcher.fromFile propagates out of the
        // constructor.
        expectations = dir.listFiles()?.filter { it.extension == "json" }?.map {
            QueryMatcher.fromFile(it)
        }.orEmpty()

        stubWriterThread = Thread(
            ::runStubWriter
        )

        // Uses the raw source rather than the spy, so this metadata query is never captured as a
        // recording.
        if (recordInitialTypeInfo) {
            rawDataSource.connection.use { connection ->
                connection.metaData.typeInfo.use { typeInfo -> writeTypeInfoToFile(typeInfo) }
            }
        }

        Files.createDirectories(Paths.get(stubDirectory))
        dataSource = createSpyDataSource(rawDataSource)
        stubWriterThread.start()
    }

    /**
     * Each type-info row becomes one JSON object keyed by column name; for example, a row with
     * TYPE_NAME "INT" yields {"TYPE_NAME": "INT", ...}. An existing file is kept, so only the
     * first run's type info is stored.
     */
    fun writeTypeInfoToFile(typeInfo: ResultSet) {
        val file = typeInfoFileFrom(stubDirectory, dataSourceName)
        if (file.exists()) return

        val rows = mutableListOf<JSONObjectValue>()
        while (typeInfo.next()) {
            rows.add(
                JSONObjectValue(
                    (1..typeInfo.metaData.columnCount).associate {
                        val columnName = typeInfo.metaData.getColumnName(it)
                        columnName to anyToRalraroValue(typeInfo.getObject(it))
                    }
                )
            )
        }

        val jsonObjectArray = JSONArrayValue(rows)

        println("Writing initial TypeInfo ResultSet to ${file.canonicalPath}")
        file.writeText(jsonObjectArray.toStringLiteral())
    }

    /**
     * True when no loaded expectation matches the recording's full query, meaning the recording is
     * new.
     */
    private fun shouldRecord(recording: QueryRecording) = expectations.none { it.matches(recording.fullQuery()) }

    override fun close() {
        waitUntilAllStubsAreSaved(1000)

        if (stubWriterThread.isAlive) {
            stubWriterThread.interrupt()
        }
    }

    /**
     * Re-reads processedCount every loopDelay milliseconds against the current size, so recordings
     * added while waiting extend the wait. Because the writer sleeps five seconds between passes,
     * a call can block for about that long. An interrupt is rethrown unchecked.
     */
    fun waitUntilAllStubsAreSaved(loopDelay: Int) {
        var localProcessedCount = synchronized(this) { processedCount }

        while (localProcessedCount < recordings.size) {
            try {
                Thread.sleep(loopDelay.toLong())
                localProcessedCount = synchronized(this) { processedCount }
            } catch (e: InterruptedException) {
                throw RuntimeException(e)
            }
        }
    }

    /**
     * Each time P6Spy asks the factory, it gets a new listener holding its own in-progress
     * recording and pointing back at this proxy.
     */
    private fun createSpyDataSource(rawDataSource: DataSource): DataSource {
        return P6DataSource(rawDataSource).apply {
            setJdbcEventListenerFactory { createEventListener(this@JDBCRecordingProxy) }
        }
    }

    /**
     * Connections come from the spy, which is what routes statement events to the listener.
     */
    override fun getConnection(): Connection {
        return dataSource.connection
    }

    override fun getConnection(username: String, password: String): Connection {
        return dataSource.getConnection(username, password)
    }

    override fun <T> unwrap(iface: Class<T>): T {
        return dataSource.unwrap(iface)
    }

    override fun isWrapperFor(iface: Class<*>?): Boolean {
        return dataSource.isWrapperFor(iface)
    }

    override fun getLogWriter(): PrintWriter {
        return dataSource.logWriter
    }

    override fun setLogWriter(out: PrintWriter) {
        dataSource.logWriter = out
    }

    override fun setLoginTimeout(seconds: Int) {
        dataSource.loginTimeout = seconds
    }

    override fun getLoginTimeout(): Int {
        return dataSource.loginTimeout
    }

    override fun getParentLogger(): Logger {
        return dataSource.parentLogger
    }

    /**
     * Each pass snapshots processedCount and the Vector size, writes the range between them
     * outside the lock, then publishes the new count. A recording whose write throws is only
     * printed and still counted, so it is not retried.
     */
    private fun runStubWriter() {
        while (true) {
            try {
                var localProcessedCount = synchronized(this) { processedCount }
                val localRecordingSize = recordings.size

                if (localProcessedCount < localRecordingSize) {
                    var stubsCreated = 0

                    for (i in localProcessedCount until localRecordingSize) {
                        try {
                            val recording = recordings[i]
                            // With recordMissingQueries false the expectation check is skipped
                            // entirely.
                            val create = if (recordMissingQueries) shouldRecord(recording) else true
                            if (create) {
                                recording.createStubFile(File(stubDirectory), recordInLegacyFormat)
                                stubsCreated++
                            }
                        } catch (e: Throwable) {
                            println(e.message)
                            e.printStackTrace()
                        }
                    }

                    localProcessedCount = localRecordingSize
                    println("Stubs created: $stubsCreated")

                    synchronized(this) {
                        processedCount = localProcessedCount
                    }
                }

                // An interrupt arriving during this sleep ends the thread; close relies on this
                // after its wait returns.
                Thread.sleep(5000)
            } catch (e: InterruptedException) {
                println("The stub writer thread was interrupted and has shut down.")
                return
            }
        }
    }

    /**
     * Parameters accumulate through onAfterPreparedStatementSet. Updates are saved as soon as they
     * run, while queries are saved only once ResultSet.next returns false.
     */
    private fun createEventListener(proxy: JDBCRecordingProxy): JdbcEventListener {
        return object : JdbcEventListener() {
            /**
             * State shared by all callbacks of this listener; it is replaced after every save or
             * failure so the next statement starts empty.
             */
            var queryRecording = QueryRecording()

            override fun onAfterExecuteBatch(
                statementInformation: StatementInformation?,
                timeElapsedNanos: Long,
                updateCounts: IntArray,
                e: SQLException?
            ) {
                logQuery("onAfterExecuteBatch", "StatementInformation", statementInformation?.sql)
                super.onAfterExecuteBatch(statementInformation, timeElapsedNanos, updateCounts, e)
            }

            private fun logQuery(methodName: String, statementType: String, sql: String?) {
                if (proxy.verbose) {
                    println("Query from $methodName using $statementType: $sql")
                }
            }

            override fun onAfterCallableStatementSet(
                statementInformation: CallableStatementInformation?,
                parameterName: String?,
                value: Any?,
                e: SQLException?
            ) {
                logQuery(
                    "onAfterCallableStatementSet",
                    "CallableStatementInformation",
                    statementInformation?.sql
                )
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
                // The row count stands in for a result set. A fresh recording follows the save so
                // this statement's parameters do not carry into the next one.
                queryRecording.setSQL(statementInformation?.sql)
                queryRecording.affectedRows = rowCount
                saveRecording()
                queryRecording = QueryRecording()
                super.onAfterExecuteUpdate(statementInformation, timeElapsedNanos, rowCount, e)
            }

            override fun onAfterExecuteUpdate(
                statementInformation: StatementInformation?,
                timeElapsedNanos: Long,
                sql: String?,
                rowCount: Int,
                e: SQLException?
            ) {
                // Same save-and-reset sequence for updates issued through a plain Statement.
                logQuery("onAfterExecuteUpdate", "PreparedStatementInformation", statementInformation?.sql)
                queryRecording.setSQL(statementInformation?.sql)
                queryRecording.affectedRows = rowCount
                saveRecording()
                queryRecording = QueryRecording()
                super.onAfterExecuteUpdate(statementInformation, timeElapsedNanos, sql, rowCount, e)
            }

            override fun onAfterExecuteQuery(
                statementInformation: StatementInformation?,
                timeElapsedNanos: Long,
                sql: String,
                e: SQLException?
            ) {
                logQuery("onAfterExecuteQuery", "StatementInformation", statementInformation?.sql)
                // Only the SQL is captured here; rows are added and the recording saved later in
                // onAfterResultSetNext.
                queryRecording.setSQL(statementInformation?.sql)
                super.onAfterExecuteQuery(statementInformation, timeElapsedNanos, sql, e)
            }

            override fun onAfterExecuteQuery(
                statementInformation: PreparedStatementInformation,
                timeElapsedNanos: Long,
                e: SQLException?
            ) {
                logQuery("onAfterExecuteQuery", "PreparedStatementInformation", statementInformation.sql)
                queryRecording.setSQL(statementInformation.sql)
                super.onAfterExecuteQuery(statementInformation, timeElapsedNanos, e)
            }

            override fun onAfterExecute(
                statementInformation: PreparedStatementInformation,
                timeElapsedNanos: Long,
                e: SQLException?
            ) {
                logQuery("onAfterExecute", "PreparedStatementInformation", statementInformation.sql)
                queryRecording.setSQL(statementInformation.sql)
                super.onAfterExecute(statementInformation, timeElapsedNanos, e)
            }

            override fun onAfterPreparedStatementSet(
                statementInformation: PreparedStatementInformation,
                parameterIndex: Int,
                value: Any?,
                e: SQLException?
            ) {
                logQuery(
                    "onAfterPreparedStatementSet",
                    "PreparedStatementInformation",
                    statementInformation.sql
                )
                // SQL is set again on each parameter so a recording carries its statement even if
                // no execute callback fires before saving.
                queryRecording.setSQL(statementInformation.sql)
                queryRecording.addParameter(parameterIndex, value)
                super.onAfterPreparedStatementSet(statementInformation, parameterIndex, value, e)
            }

            override fun onAfterResultSetNext(
                resultSetInformation: ResultSetInformation,
                timeElapsedNanos: Long,
                hasNext: Boolean,
                e: SQLException?
            ) {
                // On a driver error the partial recording is discarded and the listener returns
                // without calling super.
                if (e != null) {
                    println("No ResultSet, got exception in onAfterResultSetNext")
                    println(e.message)
                    e.printStackTrace()
                    queryRecording = QueryRecording()
                    return
                }

                // End of rows. A result whose SQL contains validationQuery as a substring is
                // dropped; for example, with validationQuery "SELECT 1", a statement "SELECT 1" is
                // never saved.
                if (!hasNext) {
                    if(!queryRecording.sql.contains(validationQuery)) {
                        saveRecording()
                    }
                    queryRecording = QueryRecording()
                    return
                }

                // Each true next() copies the current row into the recording; an SQLException here
                // escapes the listener unchecked.
                try {
                    queryRecording.addRow(resultSetInformation)
                } catch (e: SQLException) {
                    throw RuntimeException(e)
                }
                super.onAfterResultSetNext(resultSetInformation, timeElapsedNanos, hasNext, e)
            }

            /**
             * Stores this object reference, which is why every caller replaces queryRecording
             * immediately after.
             */
            private fun saveRecording() {
                println("Recording query: " + queryRecording.sql)
                recordings.add(queryRecording)
            }
        }
    }
}

/**
 * Replaces each "?" in turn with a literal, looking only past the literals already put in; for
 * example, "id = ? AND name = ?" with [5, "Bo"] gives "id = 5 AND name = 'Bo'". Parameters beyond
 * the placeholder count leave the text unchanged.
 */
fun combineQueryWithParams(query: String, params: List<Any?>): StringValue {
    var query = query
    var position = 0
    params.forEach { param ->
        val strParam = anyToStringForQuery(param)
        val placeholder = query.indexOf("?", position)
        if (placeholder >= 0) {
            query = query.replaceRange(placeholder, placeholder + 1, strParam)
            position = placeholder + strParam.length
        }
    }

    return StringValue(query)
}

/**
 * Strings have "<" replaced by a space. Timestamp, Date and Time become strings prefixed with a
 * marker such as "(mocktype:timestamp) " followed by the value's toString.
 */
fun anyToRalraroValue(value: Any?): Value {
    return when (value) {
        is Number -> NumberValue(value)
        is Boolean -> BooleanValue(value)
        is String -> StringValue(value.replace("<", " "))
        is Timestamp -> StringValue("(mocktype:timestamp) $value")
        is Date -> StringValue("(mocktype:date) $value")
        is Time -> StringValue("(mocktype:time) $value")
        // SQL NULL maps to NullValue; any other type falls back to its toString as a string.
        null -> NullValue
        else -> StringValue("$value")
    }
}

/**
 * Numbers and booleans stay unquoted, and everything else is single-quoted; for example, true
 * gives true, "a<b" gives 'a b', and null gives NULL. Date and Time fall to the quoted else
 * branch.
 */
fun anyToStringForQuery(value: Any?): String {
    return when (value) {
        is Number -> value.toString()
        is Boolean -> value.toString()
        is String -> "'${value.replace("<", " ")}'"
        is Timestamp -> "'$value'"
        null -> "NULL"
        else -> "'$value'"
    }
}

/**
 * For stubDirectory "stubs" and dataSourceName "orders" this gives stubs/orders.typeinfo, the file
 * whose existence makes writeTypeInfoToFile skip.
 */
fun typeInfoFileFrom(stubDirectory: String, dataSourceName: String): File {
    return File(stubDirectory).resolve("$dataSourceName.typeinfo")
}
