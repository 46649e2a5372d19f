/*
 * Resolves queries through the mock server first and then through stubs kept in memory. execute
 * returns the server's reply unless the server generated it, in which case it looks up the exact
 * query text by its MD5 hash. loadStub posts regex expectations to the server and stores each
 * file's response locally under its query. When two files share a query, the later one wins.
 */
package io.ralraro.jdbc.mock

import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.parsedJSON
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.StringValue
import io.ralraro.jdbc.stub2.StubResponse
import io.ralraro.jdbc.stub2.bindParameters
import java.io.File
import java.security.MessageDigest

class QueryStub(private val host: String, private val port: Int, private val database: String) :
    StubClient {
    // Keyed by the MD5 hash of the query
    private val stubs: MutableMap<String, String> = LinkedHashMap()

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

        val responseFromApplication = sendQuery(host, port, stringRequest, query, database, expectedHeaders)

        if (responseFromApplication.successful) {
            return responseFromApplication
        }

        // Fall back to the locally registered stubs
        val stub = lookupStub(stringRequest)
        // The stored value is the registered file's response, which is answered with status 200.
        return if (stub != null) {
            StubResponse(stub, 200, recognized = true)
        } else {
            responseFromApplication
        }
    }

    private fun lookupStub(query: StringValue): String? {
        // Lookup uses the text after parameters are filled in, so any difference in whitespace or
        // case misses.
        val key = md5(query.string)
        return stubs[key]
    }

    override fun loadStub(stubFile: File) {
        val stubText = stubFile.readText()
        val queryStub = toStubResponse(stubText)

        // Only regex-based expectations are sent to the mock server
        if (stubText.contains("queryRegex") && postJson(
                "http://$host:$port/_ralraro/expectations",
                queryStub.toStringLiteral()
            ).code != 200
        )
            throw ContractException("Failed to load stub from ${stubFile.canonicalPath}")

        val json = parsedJSON(stubText)

        if (json !is JSONObjectValue)
            throw Exception("Database expectation format of file ${stubFile.canonicalPath} is incorrect")

        registerStub(json)
    }

    private fun registerStub(json: JSONObjectValue) {
        val key = getQueryKey(json)
        val response = json.jsonObject["response"]!!.toStringLiteral()

        // A second file with the same query replaces the earlier entry and keeps its position in
        // the map.
        stubs[key] = response
    }

    /**
     * Fails with an exception when query is missing or is not a string.
     */
    private fun getQuery(json: JSONObjectValue): String = (json.jsonObject["query"] as StringValue).string

    private fun getQueryKey(json: JSONObjectValue) = md5(getQuery(json))

    /**
     * Each digest byte becomes two lowercase hex digits, so byte 10 gives "0a" and a key is 32
     * characters.
     */
    private fun md5(input: String) = MessageDigest.getInstance("MD5").digest(input.toByteArray())
        .joinToString(separator = "") { eachByte -> "%02x".format(eachByte) }

    override fun close() {

    }
}
