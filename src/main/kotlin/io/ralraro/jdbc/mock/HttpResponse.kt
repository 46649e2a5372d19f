/*
 * Holds a reply's status, body text and headers, each header mapping to its list of values.
 */
package io.ralraro.jdbc.mock

data class HttpResponse(val code: Int, val body: String, val headers: Map<String, List<String>>)
