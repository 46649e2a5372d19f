/*
 * Exposes a stub database as a standard javax.sql.DataSource that can also be closed. The
 * constructor picks a stub backend and wraps it in a DataSourceHolder together with the stub
 * directory and the verbose flag. It then obtains the DataSource that every interface method
 * forwards to, and close shuts the holder down.
 */
package io.ralraro.jdbc.stub2

import java.io.Closeable
import java.io.PrintWriter
import java.sql.Connection
import java.sql.SQLException
import java.util.logging.Logger
import javax.sql.DataSource

class StubDataSource(host: String, port: String, stubDirectoryPath: String?, verbose: String?, dataSourceName: String?, dataSourceType: String? = null): Closeable, DataSource {

    private var holder: DataSourceHolder
    private var delegate: DataSource

    init {
        // Throws NumberFormatException if the port text is not an integer.
        val port = port.toInt()
        val dataSourceName = dataSourceName ?: "Unnamed Datasource"
        // Only the exact value "fast" selects the caching stub; null or any other type uses the
        // direct one.
        val ralraroStubbingDatabase = if(dataSourceType == "fast") {
            CachingDatabaseStub(host, port, dataSourceName)
        } else {
            DirectDatabaseStub(host, port, dataSourceName)
        }
        // A null verbose flag counts as false; otherwise String.toBoolean treats only "true",
        // ignoring case, as true.
        holder = DataSourceHolder(ralraroStubbingDatabase, stubDirectoryPath, verbose?.toBoolean() ?: false)
        delegate = holder.createDataSource()
    }

    override fun getConnection(): Connection {
        return delegate.connection
    }

    override fun getConnection(username: String, password: String): Connection {
        return delegate.getConnection(username, password)
    }

    override fun <T : Any?> unwrap(iface: Class<T>): T {
        return delegate.unwrap(iface)
    }

    @Throws(SQLException::class)
    override fun isWrapperFor(iface: Class<*>?): Boolean {
        return delegate.isWrapperFor(iface)
    }

    override fun getLogWriter(): PrintWriter {
        return delegate.logWriter
    }

    override fun setLogWriter(out: PrintWriter) {
        delegate.logWriter = out
    }

    @Throws(SQLException::class)
    override fun setLoginTimeout(seconds: Int) {
        delegate.loginTimeout = seconds
    }

    @Throws(SQLException::class)
    override fun getLoginTimeout(): Int {
        return delegate.loginTimeout
    }

    override fun getParentLogger(): Logger {
        return delegate.parentLogger
    }

    override fun close() {
        // Failures during shutdown are printed rather than thrown, so close never passes them on.
        try {
            holder.shutdown()
        } catch(t: Throwable) {
            println(t)
        }
    }
}
