/*
 * Defines the closeable contract shared by the stub clients: run a query with parameters and
 * headers, load a stub file, and report the target host, port and database.
 */
package io.ralraro.jdbc.mock

import java.io.Closeable
import java.io.File
import io.ralraro.jdbc.stub2.StubResponse

interface StubClient : Closeable {
    fun execute(query: String?, params: List<Any?>, expectedHeaders: List<String>): StubResponse
    fun loadStub(stubFile: File)
    fun getHost(): String
    fun getPort(): Int
    fun getDatabase(): String
}
