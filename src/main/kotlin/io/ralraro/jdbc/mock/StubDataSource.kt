/*
 * A JDBC DataSource that hands out connections from a ConnectionPool built on top of a query stub,
 * so callers can use it like a normal data source. Every DataSource method forwards to the pooled
 * data source created in init, and close shuts the pool down.
 */
package io.ralraro.jdbc.mock

import java.io.Closeable
import java.io.PrintWriter
import java.sql.Connection
import java.util.logging.Logger
import javax.sql.DataSource

class StubDataSource(host: String, port: String, poolName: String?, poolEnabled: String?, name: String?, mode: String? = null) : Closeable,
    DataSource {
    private var activeDataSource: DataSource
    private val pooledDataSource: DataSource
    private val pool: ConnectionPool

    init {
        // Only the mode "fast" selects QueryStub; null or any other value selects RemoteStub. A
        // port that is not numeric makes the constructor throw.
        val stub = when (mode) {
            "fast" -> QueryStub(host, port.toInt(), name?:"Unnamed Datasource")
            else -> RemoteStub(host, port.toInt(), name?:"Unnamed Datasource")
        }
        // Pooling is on only when poolEnabled reads "true", ignoring case; null or any other text
        // turns it off.
        pool = ConnectionPool(stub, poolName, poolEnabled?.toBoolean() ?: false)
        pooledDataSource = pool.dataSource()

        // Nothing shown here reassigns this, so it is always the pooled data source.
        activeDataSource = pooledDataSource
    }

    override fun getConnection(): Connection {
        return activeDataSource.connection
    }

    override fun getConnection(username: String, password: String): Connection {
        return activeDataSource.getConnection(username, password)
    }

    override fun <T> unwrap(iface: Class<T>): T {
        return activeDataSource.unwrap(iface)
    }

    override fun isWrapperFor(iface: Class<*>?): Boolean {
        return activeDataSource.isWrapperFor(iface)
    }

    override fun getLogWriter(): PrintWriter {
        return activeDataSource.logWriter
    }

    override fun setLogWriter(out: PrintWriter) {
        activeDataSource.logWriter = out
    }

    override fun setLoginTimeout(seconds: Int) {
        activeDataSource.loginTimeout = seconds
    }

    override fun getLoginTimeout(): Int {
        return activeDataSource.loginTimeout
    }

    override fun getParentLogger(): Logger {
        return activeDataSource.parentLogger
    }

    /**
     * Any failure during shutdown is printed and swallowed, so close never throws.
     */
    override fun close() {
        try {
            pool.shutdown()
        } catch (e: Throwable) {
            println(e)
        }
    }
}
