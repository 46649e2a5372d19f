/*
 * Each of three recorders builds a parameterised call and writes a stub file: SqlCallRecorder,
 * QueryLog and QueryRecording. RemoteStub or DirectDatabaseStub loads that file into one running
 * JdbcStub server. The server must then answer each SQL with its parameters written in as
 * literals, and answer the update with only its affected row count.
 */
package io.ralraro.jdbc.stub2

import io.ralraro.jdbc.mock.RemoteStub
import io.ralraro.jdbc.mock.SqlCallRecorder
import io.ralraro.jdbc.mock.JdbcStub
import io.ralraro.jdbc.stub.QueryRecording
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class RecordsTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun `recording records write stub files that the remote and direct stubs load`() {
        val port = freePort()
        JdbcStub(port = port, database = "db").use {
            val remote = RemoteStub("localhost", port, "db")
            val direct = DirectDatabaseStub("localhost", port, "db")
            // Parameter 1 is set to 1, with one response row whose name is A.
            val sqlCall = SqlCallRecorder().apply { updateSql("select name from users where id = ?"); addParameter(1, 1); addResponseRow(mapOf("name" to "A")) }
            remote.loadStub(sqlCall.writeStubFile(dir, false))
            assertTrue(sqlCall.describe().contains("1=[java.lang.Integer] 1"))
            val log = QueryLog().apply { updateSql("select name from users where id = ?"); addParameter(1, 2); addResponse(mapOf("name" to "B")) }
            direct.loadStub(log.createStubFile(dir, true))
            // Binding the value 2 into the placeholder gives the SQL that the server is later
            // asked.
            assertEquals("select name from users where id = 2", log.toSqlLiteral())
            // This recording has an affected row count but no rows. The server answers
            // {"affectedRows":1}, and the query it is asked has C quoted as a literal.
            val recording = QueryRecording().apply { setSQL("update users set name = ?"); addParameter(1, "C"); affectedRows = 1 }
            direct.loadStub(recording.createStubFile(dir, false))
            assertTrue(recording.toLoggableString().contains("AFFECTED ROWS: 1"))
            assertEquals("""{"rows":[{"name":"A"}]}""", ask(port, "select name from users where id = 1"))
            assertEquals("""{"rows":[{"name":"B"}]}""", ask(port, "select name from users where id = 2"))
            assertEquals("""{"affectedRows":1}""", ask(port, "update users set name = 'C'"))
        }
    }
}
