/*
 * Unit tests of the mock helpers. They cover query matching across the exact, regex and
 * http-request file forms; building Mockrunner result sets from JSON rows; writing bound
 * parameters into SQL text; posting to a local HttpServer that rejects some bodies; and the fixed
 * version strings. Expectation files go into a JUnit temp directory, and the HTTP test starts and
 * stops its own server on a free port.
 */
package io.ralraro.jdbc.mock

import com.mockrunner.mock.jdbc.MockResultSet
import com.sun.net.httpserver.HttpServer
import io.ralraro.jdbc.stub2.QueryMatcher
import io.ralraro.jdbc.stub2.bindParameters
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.net.InetSocketAddress
import java.sql.Timestamp
import java.sql.Types

class MockPartTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun `QueryMatcher and RequestMatcher match exactly, by queryRegex, from an http-request file, and miss`() {
        val exact = dir.resolve("e.json").apply { writeText("""{"query": "select 1", "response": {"rows": []}}""") }
        // In this raw string, \\d reaches the JSON text as two backslashes. The JSON decodes that
        // to \d, so the pattern is select \d+.
        val regex = dir.resolve("r.json").apply { writeText("""{"queryRegex": "select \\d+", "response": {"rows": []}}""") }
        // The same exact expectation, converted into the http-request form by toHttpStub.
        val http = dir.resolve("h.json").apply { writeText(toHttpStub(exact.readText()).toStringLiteral()) }
        // The same five checks run against both matchers, so QueryMatcher and RequestMatcher must
        // agree on all of them.
        for (matches in listOf<(File, String) -> Boolean>({ f, q -> QueryMatcher.fromFile(f).matches(q) }, { f, q -> RequestMatcher.load(f).matches(q) })) {
            assertTrue(matches(exact, "select 1"))
            assertTrue(matches(regex, "select 42"))
            assertTrue(matches(http, "select 1"))
            assertFalse(matches(exact, "select 2"))
            assertFalse(matches(regex, "select x"))
        }
    }

    @Test
    fun `populateResultSet types columns, strips mocktype markers and coerces integers`() {
        val resultSet = MockResultSet("r")
        populateResultSet("""[{"id": 1, "at": "(mocktype:timestamp) 2020-01-01 00:00:00", "n": null, "ok": true}, {"id": "x", "at": "b", "n": 2, "ok": false}]""", resultSet)
        val meta = resultSet.metaData
        // Each column's type comes from the first row: 1 is INTEGER, the marker is TIMESTAMP, null
        // is NULL and true is BOOLEAN. The second row's "x" and 2 do not change these types.
        assertEquals(listOf(Types.INTEGER, Types.TIMESTAMP, Types.NULL, Types.BOOLEAN), (1..4).map { meta.getColumnType(it) })
        resultSet.next()
        assertEquals("2020-01-01 00:00:00", resultSet.getString("at"))
        resultSet.next()
        // The string "x" in the INTEGER column is read back as 0.
        assertEquals(0, resultSet.getInt("id"))
        // parseRows keeps an integer as an Int, but turns a decimal and a nested object into their
        // text.
        assertEquals(listOf(mapOf("a" to 1, "b" to "t", "c" to "3.5", "d" to "{\"x\":1}")), parseRows("""[{"a": 1, "b": "t", "c": 3.5, "d": {"x": 1}}]"""))
        // toStubResponse wraps a query expectation in an http-request whose body is the query
        // text. The regex extracts that body from the request's JSON text.
        assertEquals("select 1", toStubResponse("""{"query": "select 1", "response": {}}""").jsonObject["http-request"]!!.toStringLiteral().let { Regex("\"body\":\"(.*?)\"").find(it)!!.groupValues[1] })
    }

    @Test
    fun `bindParameters writes each value kind as an SQL literal`() {
        // null is written as a bare NULL and a boolean as bare text. The Timestamp is quoted with
        // the .0 that Timestamp.toString adds. The assertion expects x<y to come out as 'x y'.
        assertEquals("a = 1 and b = 'x y' and c = true and d = NULL and e = '2020-01-01 00:00:00.0'",
            bindParameters("a = ? and b = ? and c = ? and d = ? and e = ?", listOf(1, "x<y", true, null, Timestamp.valueOf("2020-01-01 00:00:00"))).string)
        // The ? inside the bound value "why?" is left in place, so the second placeholder still
        // receives 2.
        assertEquals("a = 'why?' and b = 2", bindParameters("a = ? and b = ?", listOf("why?", 2)).string)
    }

    @Test
    fun `postJson retries a rejected expectation wrapped, and error bodies are read`() {
        // Port 0 lets the OS choose a free port. Only a body containing "expectations" gets 200
        // "stored"; every other body gets 400 "rejected".
        val server = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
            createContext("/") { exchange ->
                val body = exchange.requestBody.readAllBytes().decodeToString()
                val ok = body.contains("expectations")
                val answer = (if (ok) "stored" else "rejected").toByteArray()
                exchange.sendResponseHeaders(if (ok) 200 else 400, answer.size.toLong())
                exchange.responseBody.use { it.write(answer) }
            }
            start()
        }
        try {
            val base = "http://localhost:${server.address.port}"
            // The body "{}" alone would be rejected. Getting "stored" back means postJson resent
            // the body in a form that contains "expectations".
            assertEquals("stored", postJson("$base/_ralraro/expectations", "{}").body)
            // On a 400, postWithContentType returns the error body as its result instead of
            // throwing.
            assertEquals("rejected", postWithContentType("$base/_ralraro/expectations", "{}", "text/plain").body)
            // Unlike the two calls above, these two helpers throw when the server rejects the
            // body.
            assertThrows<Exception> { io.ralraro.jdbc.stub.postJSONToRalraro("$base/", "{}") }
            assertThrows<Exception> { io.ralraro.jdbc.stub2.loadStub("localhost", server.address.port, io.ralraro.core.value.JSONObjectValue(), "f.json") }
        } finally {
            // Stopping the server in finally frees its port even when an assertion fails.
            server.stop(0)
        }
    }

    @Test
    fun `each part describes its version`() {
        assertEquals("v1.5.0", io.ralraro.enterprise.jdbc.VersionInfo.describe())
        assertEquals("v0.12.2", io.ralraro.jdbc.ralraro.jdbc.spring.VersionInfo.describe())
        assertEquals("v0.12.2", io.ralraro.jdbc.ralraro.jdbc.VersionInfo.describe())
    }
}
