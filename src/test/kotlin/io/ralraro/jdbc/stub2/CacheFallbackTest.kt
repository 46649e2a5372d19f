package io.ralraro.jdbc.stub2

import io.ralraro.core.pattern.ContractException
import io.ralraro.core.value.StringValue
import io.ralraro.jdbc.mock.JdbcStub
import io.ralraro.jdbc.mock.QueryStub
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.io.File

class CacheFallbackTest {
    @TempDir
    lateinit var dir: File

    /**
     * Calls the private method named by lookupName, which takes a StringValue. The result is cast
     * to String?, so a missing entry comes back as null.
     */
    private fun cached(stub: Any, lookupName: String, query: String) =
        stub.javaClass.getDeclaredMethod(lookupName, StringValue::class.java).apply { isAccessible = true }
            .invoke(stub, StringValue(query)) as String?

    @Test
    fun `caching stubs answer a loaded file's rows by its query and refuse before any query`() {
        val file = dir.resolve("a.json").apply { writeText("""{"query": "select 1", "response": {"rows": [{"one": 1}]}}""") }
        val caching = CachingDatabaseStub("localhost", 1, "db").apply { loadStub(file) }
        val query = QueryStub("localhost", 1, "db").apply { loadStub(file) }
        for ((stub, lookup) in listOf(caching to "lookup", query to "lookupStub")) {
            // The cached text is wrapped in a StubResponse with status 200 only to read its rows
            // field.
            assertEquals("""[{"one":1}]""", StubResponse(cached(stub, lookup, "select 1")!!, 200, true).rows)
            assertEquals(null, cached(stub, lookup, "select 2"))
        }
        val refusal = assertThrows<IllegalStateException> { caching.execute("select 1", emptyList(), emptyList()) }
        assertTrue(refusal.message!!.contains("No valid licence found"))
    }

    @Test
    fun `JdbcStub loads a file into its server and names a rejected file`() {
        val port = freePort()
        JdbcStub(port = port, database = "db").use { stub ->
            stub.loadStub(stubDirectory(dir).resolve("exact.json"))
            assertEquals("""{"rows":[{"name":"Ann"}]}""", ask(port, "select name from users"))
            // The file has an http-response but no http-request. loadStub must fail with a
            // ContractException that contains the file's canonical path.
            val bad = dir.resolve("bad.json").apply { writeText("""{"http-response": {"status": 200}}""") }
            val error = assertThrows<ContractException> { stub.loadStub(bad) }
            assertTrue(error.message!!.contains(bad.canonicalPath))
            // Loading succeeded, but execute is still refused.
            assertThrows<IllegalStateException> { stub.execute("select name from users", emptyList(), emptyList()) }
        }
    }
}
