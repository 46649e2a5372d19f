/*
 * Posts a JSON expectations object to the stub server's /_ralraro/expectations endpoint and
 * throws ContractException, naming the source file when one is given, for any status other than
 * 200.
 */
package io.ralraro.jdbc.stub2

import io.ralraro.core.pattern.ContractException
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.jdbc.stub.postJSONToRalraro

fun loadStub(host: String, port: Int, expectations: JSONObjectValue, sourceFile: String?) {
    val url = "http://$host:${port}/_ralraro/expectations"
    val httpResponse = postJSONToRalraro(url, expectations.toStringLiteral())
    if(httpResponse.code != 200) {
        throw ContractException(listOf("Failed to load stub", if(sourceFile != null) "from $sourceFile" else "").joinToString(" "))
    }
}
