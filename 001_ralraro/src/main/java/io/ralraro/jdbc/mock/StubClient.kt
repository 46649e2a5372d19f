/*
 * Defines the closeable contract shared by the stub clients: run a query with parameters and
 * headers, load a stub file, and report the target host, port and database.
 */
package io.ralraro.jdbc.mock

import java.io.Closeable
import java.io.File

interface StubClient : Closeable {
    fun execute(query: String?, params: List<Any?>, expectedHeaders: List<String>): Expectation
    fun loadStub(stubFile: File)
    fun getHost(): String
    fun getPort(): Int
    fun getDatabase(): String
}
