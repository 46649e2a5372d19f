/*
 * Forwards each query straight to the stub server with no fallback, and loads expectation files by
 * posting their JSON to the server's expectations endpoint.
 */
package io.ralraro.jdbc.stub2

import io.ralraro.core.pattern.ContractException
import io.ralraro.core.value.StringValue
import io.ralraro.jdbc.mock.toStubResponse
import io.ralraro.jdbc.stub.postJSONToRalraro
import java.io.File

class DirectDatabaseStub(override val host: String, override val port: Int, override val label:String): DatabaseStub {
    override fun execute(sql: String?, params: List<Any>, tags: List<String>): StubResponse {
        // sql must be non-null; when params are present they are bound into the SQL text before
        // sending.
        val query =
            if (params.isEmpty()) StringValue(sql!!)
            else bindParameters(sql!!, params)

        return runQuery(host, port, query, sql, label, tags)
    }

    override fun loadStub(file: File) {
        val contract = toStubResponse(file.readText())

        val response = postJSONToRalraro("http://${host}:${port}/_ralraro/expectations", contract.toStringLiteral())

        // Any status other than 200, including other 2xx codes, is treated as a load failure.
        if (response.code == 200) {
            return
        }

        throw ContractException("Failed to load stub from ${file.canonicalPath}")
    }

    override fun close() {

    }
}
