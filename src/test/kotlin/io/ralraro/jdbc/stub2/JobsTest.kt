package io.ralraro.jdbc.stub2

import io.ralraro.jdbc.mock.JdbcStub
import io.ralraro.jdbc.mock.postWithContentType
import io.ralraro.jdbc.stub.JdbcStubFactory
import io.ralraro.stub.HttpStub
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.net.ServerSocket
import javax.naming.Reference
import javax.naming.StringRefAddr
import javax.sql.DataSource

/**
 * Binds port 0, reads the port the OS assigned, and closes the socket so a stub server can use
 * that port.
 */
fun freePort() = ServerSocket(0).use { it.localPort }

/**
 * Writes exact.json and regex.json into dir and returns the same dir. CacheFallbackTest reads
 * exact.json by that name.
 */
fun stubDirectory(dir: File): File = dir.apply {
    resolve("exact.json").writeText("""{"query": "select name from users", "response": {"rows": [{"name": "Ann"}]}}""")
    resolve("regex.json").writeText("""{"queryRegex": "select id from users.*", "response": {"rows": [{"id": 7}]}}""")
}

/**
 * Posts the SQL as a text/plain body to the server root and returns the response body text.
 */
fun ask(port: Int, query: String) = postWithContentType("http://localhost:$port/", query, "text/plain").body

/**
 * Runs one query through the DataSource and expects the licence refusal message.
 */
fun assertRefused(dataSource: DataSource) {
    val error = assertThrows<IllegalStateException> {
        dataSource.connection.createStatement().executeQuery("select name from users")
    }
    assertTrue(error.message!!.contains("No valid licence found"))
}

class JobsTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun `JNDI factory builds a direct and a fast StubDataSource against a running server`() {
        val port = freePort()
        // The factory gets only host, port and directory through the Reference, so the files are
        // loaded into this already running server.
        HttpStub(JdbcStub.specFeature, port = port).use {
            stubDirectory(dir)
            // With null, no dataSourceType entry is added. With "fast", the entry is added.
            for (type in listOf(null, "fast")) {
                val reference = Reference(DataSource::class.java.name).apply {
                    add(StringRefAddr("host", "localhost"))
                    add(StringRefAddr("port", port.toString()))
                    add(StringRefAddr("stubDirectoryPath", dir.path))
                    type?.let { add(StringRefAddr("dataSourceType", it)) }
                }
                // The caching stub keys every file by its query, so a queryRegex file is not for it
                if (type == "fast") dir.resolve("regex.json").delete()
                val dataSource = StubDataSourceFactory().getObjectInstance(reference, null, null, null) as StubDataSource
                assertRefused(dataSource)
                dataSource.close()
            }
            // regex.json was loaded during the first pass, before its deletion, so the server
            // still answers both files. The query "select id from users where id = 7" matches the
            // pattern select id from users.*.
            assertEquals("""{"rows":[{"name":"Ann"}]}""", ask(port, "select name from users"))
            assertEquals("""{"rows":[{"id":7}]}""", ask(port, "select id from users where id = 7"))
            // A Reference without a host entry must fail with a message that mentions host.
            val noHost = assertThrows<Exception> {
                StubDataSourceFactory().getObjectInstance(Reference("x").apply { add(StringRefAddr("port", "1")) }, null, null, null)
            }
            assertTrue(noHost.message!!.contains("host"))
            // A Reference without a port entry must fail with a message that mentions port.
            val noPort = assertThrows<Exception> {
                StubDataSourceFactory().getObjectInstance(Reference("x").apply { add(StringRefAddr("host", "localhost")) }, null, null, null)
            }
            assertTrue(noPort.message!!.contains("port"))
        }
    }

    @Test
    fun `JdbcStubFactory data source has its own server loaded with the directory`() {
        val port = freePort()
        // The factory starts its own server on the port and loads the directory into it. The test
        // has no handle to stop that server.
        val dataSource = JdbcStubFactory().createDataSource(port, stubDirectory(dir).path)
        assertEquals("""{"rows":[{"name":"Ann"}]}""", ask(port, "select name from users"))
        assertRefused(dataSource)
    }

    @Test
    fun `DataSourceHolder shutdown stops the embedded server`() {
        val port = freePort()
        val holder = DataSourceHolder(port, stubDirectory(dir).path)
        val statement = holder.dataSource.connection.prepareStatement("select id from users where id = ?")
        statement.setInt(1, 7)
        // The prepared query with parameter 7 is refused as well.
        assertThrows<IllegalStateException> { statement.executeQuery() }
        holder.shutdown()
        // Binding the port again succeeds only if shutdown released it; otherwise ServerSocket
        // throws.
        ServerSocket(port).close()
    }
}
