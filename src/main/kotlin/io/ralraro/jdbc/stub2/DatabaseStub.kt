/*
 * Defines a closeable database stub at a host and port that answers SQL and loads expectation
 * files.
 */
package io.ralraro.jdbc.stub2

import java.io.Closeable
import java.io.File

interface DatabaseStub : Closeable {
    val host: String
    val port: Int
    val label: String
    fun execute(sql: String?, params: List<Any>, tags: List<String>): StubResponse
    fun loadStub(file: File)
}
