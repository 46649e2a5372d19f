/*
 * Forwards every query to a mock server at a fixed host and port, and registers stub files there
 * as expectations. execute fills parameters into the query before handing it to sendQuery, and a
 * null query fails at once with a NullPointerException. It keeps no local state, so close has
 * nothing to release.
 */
package io.ralraro.jdbc.mock

import io.ralraro.core.pattern.ContractException
import io.ralraro.core.value.StringValue
import io.ralraro.jdbc.stub2.StubResponse
import io.ralraro.jdbc.stub2.bindParameters
import java.io.File

class RemoteStub(private val host: String, private val port: Int, private val database: String) : StubClient {

    override fun getHost(): String {
        return host
    }

    override fun getPort(): Int {
        return port
    }

    override fun getDatabase(): String {
        return database
    }

    override fun execute(query: String?, params: List<Any?>, expectedHeaders: List<String>): StubResponse {
        val stringRequest = if (params.isEmpty()) {
            StringValue(query!!)
        } else {
            bindParameters(query!!, params)
        }

        return sendQuery(host, port, stringRequest, query, database, expectedHeaders)
    }

    /**
     * The file is converted to the server's expectation format and posted to the expectations
     * endpoint.
     */
    override fun loadStub(stubFile: File) {
        val stubText = stubFile.readText()
        val queryStub = toStubResponse(stubText)

        val result = postJson(
            "http://$host:$port/_ralraro/expectations",
            queryStub.toStringLiteral()
        )

        // Any status other than 200, including other 2xx codes, counts as a failure to load.
        if (result.code != 200)
            throw ContractException("Failed to load stub from ${stubFile.canonicalPath}")
    }

    override fun close() {

    }

}
