/*
 * Holds the status code, body and multi-valued headers of a stub server reply.
 */
package io.ralraro.jdbc.stub2

data class HttpResponse(val code: Int, val body: String, val headers: Map<String, List<String>>)
