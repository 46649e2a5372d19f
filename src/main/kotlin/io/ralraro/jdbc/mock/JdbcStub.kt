/*
 * Provides a JDBC stub backed by an HTTP contract stub. That stub serves a fixed OpenAPI contract:
 * a text query POSTed to "/" returns JSON rows, affectedRows and generatedKeys. loadStub converts
 * a stub file and posts it to the stub's own expectations endpoint. execute sends queries to the
 * same host and port. The HttpStub is built when the instance is built, and close releases it.
 */
package io.ralraro.jdbc.mock

import io.ralraro.conversions.OpenApiSpecification
import io.ralraro.core.log.consoleLog
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.value.StringValue
import io.ralraro.jdbc.stub2.DatabaseStub
import io.ralraro.jdbc.stub2.StubResponse
import io.ralraro.jdbc.stub2.bindParameters
import io.ralraro.stub.ContractStub
import io.ralraro.stub.HttpStub
import java.io.File

class JdbcStub(
    override val host: String = "localhost",
    override val port: Int = 9000,
    val database: String
): DatabaseStub {
    override val label get() = database

    /**
     * The spec is parsed once per class load, and that single Feature is shared by every JdbcStub
     * instance.
     */
    companion object StubSpecs {
        val openApiSpec = """openapi: 3.0.1
info:
  title: DB stub API
  version: "1"
paths:
  /:
    post:
      summary: Request to stub out a DB query
      requestBody:
        content:
          text/plain:
            schema:
              type: string
      responses:
        "200":
          description: DB stub response
          content:
            application/json:
              schema:
                type: object
                properties:
                  rows:
                    type: array
                    items:
                      type: object
                      additionalProperties:
                        oneOf:
                          - type: string
                          - type: number
                          - type: boolean
                          - type: object
                            nullable: true
                            properties: {}
                  affectedRows:
                    type: integer
                  generatedKeys:
                    type: array
                    items:
                      type: object
                      additionalProperties:
                        oneOf:
                          - type: string
                          - type: number
                          - type: boolean
                          - type: object
                            nullable: true
                            properties: {}"""
        val specFeature = OpenApiSpecification.fromYAML(openApiSpec, "").toFeature()
    }

    /**
     * Uses the same host and port that loadStub and execute address. The stub therefore has to
     * exist before either of them is called.
     */
    private var stub: ContractStub = HttpStub(
        specFeature,
        host = host,
        port = port,
        log = ::consoleLog
    )

    override fun loadStub(file: File) {
        val stubRequest = toStubResponse(file.readText())
        // The stub file is normalised into a full http-request/http-response expectation before it
        // is posted.
        val response = postJson("http://$host:$port/_ralraro/expectations", stubRequest.toStringLiteral())
        // Any status other than 200 fails the load. The message includes the response body cut to
        // 500 characters and the payload cut to 1000 characters.
        if (response.code != 200) {
            throw ContractException(
                listOf(
                    "Failed to load stub from ${file.canonicalPath}",
                    "status=${response.code}",
                    "body=${response.body.take(500)}",
                    "payload=${stubRequest.toStringLiteral().take(1000)}"
                ).joinToString("; ")
            )
        }
    }

    override fun execute(
        query: String?,
        parameters: List<Any>,
        types: List<String>
    ): StubResponse {
        // A query with no parameters is sent as plain text; otherwise the query and its parameters
        // go through bindParameters. A null query fails on the !!.
        val body = if (parameters.isEmpty()) StringValue(query!!) else bindParameters(query!!, parameters)
        return sendQuery(host, port, body, query, database = database, headers = types)
    }

    override fun close() {
        stub.close()
    }
}
