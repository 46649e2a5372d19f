/*
 * Queries the stub server first and falls back to a per-instance map when the reply isn't
 * successful. loadStub fills the map from each expectation file, keyed by the MD5 hex of the
 * file's query field, and also posts files mentioning queryRegex to the server. A fallback hit is
 * returned with status 200 and marked cacheable.
 */
package io.ralraro.jdbc.stub2

import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.parsedJSON
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.StringValue
import io.ralraro.jdbc.mock.toStubResponse
import io.ralraro.jdbc.stub.postJSONToRalraro
import java.io.File
import java.security.MessageDigest

class CachingDatabaseStub(override val host: String, override val port: Int, override val label:String) : DatabaseStub {
    /**
     * Maps the MD5 hex of a query string to the response of the expectation loaded for it; a
     * later file with the same query overwrites an earlier one.
     */
    private val cache: MutableMap<String, String> = mutableMapOf()

    override fun execute(sql: String?, params: List<Any>, tags: List<String>): StubResponse {
        val query =
            if (params.isEmpty()) StringValue(sql!!)
            else bindParameters(sql!!, params)

        val response = runQuery(host, port, query, sql, label, tags)

        // The fallback is consulted only when the server's reply isn't successful.
        if (response.successful)
            return response

        // The key is built from the bound query text, so a hit needs exactly the same string after
        // parameter binding.
        val backup = lookup(query)

        if (backup != null)
            return StubResponse(backup, 200, true)

        return response
    }

    private fun lookup(query: StringValue): String? {
        val cacheKey = query.string.md5Hex()
        return cache[cacheKey]
    }

    override fun loadStub(file: File) {
        val fileContent = file.readText()
        val contract = toStubResponse(fileContent)

        // Only files containing queryRegex are posted; a non-200 reply aborts before anything is
        // cached.
        if(fileContent.contains("queryRegex")) {
            val response = postJSONToRalraro("http://${host}:${port}/_ralraro/expectations", contract.toStringLiteral())

            if (response.code != 200) {
                throw ContractException("Failed to load stub from ${file.canonicalPath}")
            }
        }

        // A top-level JSON value that isn't an object is rejected.
        when(val expectationJson = parsedJSON(fileContent)) {
            is JSONObjectValue -> storeExpectation(expectationJson)
            else -> throw Exception("Database expectation format of file ${file.canonicalPath} is incorrect")
        }
    }

    private fun storeExpectation(expectationJSON: JSONObjectValue) {
        val cacheKey = queryKey(expectationJSON)
        cache[cacheKey] = expectationJSON.jsonObject["response"]!!.toStringLiteral()
    }

    private fun JSONObjectValue.extractQuery(): String {
        // Throws if the query key is missing or its value isn't a string.
        return (this.jsonObject["query"]!! as StringValue).string
    }

    private fun queryKey(expectation: JSONObjectValue): String {
        return expectation.extractQuery().md5Hex()
    }

    private fun String.md5Hex(): String {
        // Each of the 16 digest bytes becomes two lowercase hex digits, giving a 32-character key.
        return MessageDigest.getInstance("MD5").digest(this.toByteArray()).joinToString("") { "%02x".format(it) }
    }

    override fun close() {}
}
