/*
 * Holds a mocked response as a JSON object and reads its rows, generatedKeys and affectedRows
 * entries, each null when absent. The String constructor parses the text into that object first.
 */
package io.ralraro.jdbc.stub2

import io.ralraro.core.pattern.parsedJSONObject
import io.ralraro.core.value.JSONObjectValue

data class StubResponse(
    val mockedResponse: JSONObjectValue,
    private val responseCode: Int,
    private val recognized: Boolean = false
) {
    constructor(mockedResponse: String, responseCode: Int, recognized: Boolean = false): this(parsedJSONObject(mockedResponse), responseCode, recognized)

    val rows = mockedResponse.jsonObject["rows"]?.toStringLiteral()
    val generatedKeys = mockedResponse.jsonObject["generatedKeys"]?.toStringLiteral()
    val affectedRows = mockedResponse.jsonObject["affectedRows"]?.toStringLiteral()?.toInt()

    /**
     * True only when the code is 200 and the response is recognized, and recognized defaults to
     * false.
     */
    val successful: Boolean
        get() = responseCode == 200 && recognized
}
