/*
 * Records queries against in-memory H2 databases through ExpectationDataSource and
 * JDBCRecordingProxy, then counts the .json expectation files written to the temp directory. Each
 * database holds the users row (7, 'Ann') and an empty audit table. run issues the same three
 * queries every time, one of them prepared with parameter 7, and reads each result set to its end.
 */
package io.ralraro.jdbc.stub2

import io.ralraro.jdbc.stub.JDBCRecordingProxy
import org.h2.jdbcx.JdbcConnectionPool
import org.h2.jdbcx.JdbcDataSource
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import javax.sql.DataSource

class RecordingTest {
    @TempDir
    lateinit var dir: File

    /**
     * DB_CLOSE_DELAY=-1 keeps the in-memory database alive after the seeding connection closes, so
     * later connections still see the tables.
     */
    private fun database(name: String) = JdbcDataSource().apply { setURL("jdbc:h2:mem:$name;DB_CLOSE_DELAY=-1") }.also {
        it.connection.use { c -> c.createStatement().execute("create table users(id int, name varchar(20)); insert into users values (7, 'Ann'); create table audit(id int)") }
    }

    private fun run(dataSource: DataSource) = dataSource.connection.use { c ->
        c.createStatement().executeQuery("select name from users").use { while (it.next()) Unit }
        c.prepareStatement("select name from users where id = ?").apply { setInt(1, 7) }.executeQuery().use { while (it.next()) Unit }
        c.createStatement().executeQuery("select id from audit").use { while (it.next()) Unit }
    }

    /**
     * Only .json files are counted, so h2.typeinfo does not count toward the totals.
     */
    private fun stubs() = dir.listFiles()!!.filter { it.extension == "json" }.map { it.readText() }

    @Test
    fun `ExpectationDataSource records new queries and the type info, skipping matched ones and the excluded table`() {
        val h2 = JdbcConnectionPool.create(database("expectations"))
        // audit is the excluded table, so only two of the three queries are written.
        ExpectationDataSource(h2, "audit", dir.path, "h2").use { run(it) }
        // Zero active connections in the pool shows the recorder returned every connection it
        // borrowed.
        assertEquals(0, h2.activeConnections)
        assertTrue(dir.resolve("h2.typeinfo").exists())
        assertEquals(2, stubs().size)
        assertTrue(stubs().any { it.contains("where id = 7") && it.contains("Ann") })
        // The second run uses the same directory. Both queries already match stored files, so the
        // count stays at 2.
        ExpectationDataSource(h2, "audit", dir.path, "h2").use { run(it) }
        assertEquals(2, stubs().size)
    }

    @Test
    fun `JDBCRecordingProxy records in its own and the legacy format, never the validation query`() {
        val h2 = database("proxy")
        // select id from audit is passed here as the validation query and is not written, which
        // leaves two files.
        JDBCRecordingProxy(h2, "select id from audit", dir.path, "h2").use { run(it) }
        assertEquals(2, stubs().size)
        assertTrue(stubs().all { it.contains("\"query\"") })
        // Clears the directory so the legacy run's files are counted alone.
        dir.listFiles()!!.forEach { it.delete() }
        JDBCRecordingProxy(h2, "select id from audit", dir.path, "h2").apply { recordInLegacyFormat = true }.use { run(it) }
        assertEquals(2, stubs().size)
        // Files in the legacy format hold an http-request where the other format holds a query
        // key.
        assertTrue(stubs().all { it.contains("http-request") })
    }
}
