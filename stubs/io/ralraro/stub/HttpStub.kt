/*
 * Stand-in for the maker's stub HTTP server (io.ralraro.stub), which no registry serves. It keeps
 * the expectations posted to /_ralraro/expectations and answers other requests from the latest one
 * that matches, else with JSON made up from the spec, marked by the header X-Ralraro-Type: random.
 * It speaks plain HTTP/1.1 on a ServerSocket, because the JDK's com.sun.net.httpserver rewrites
 * header names ("X-ralraro-type") and the callers look the header up by its exact name.
 */
package io.ralraro.stub

import io.ralraro.conversions.Feature
import io.ralraro.core.HttpRequest
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.log.consoleLog
import io.ralraro.core.pattern.parsedJSONObject
import io.ralraro.core.utilities.exceptionCauseMessage
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.StringValue
import io.ralraro.jdbc.mock.JdbcStub
import io.ralraro.mock.MockScenario
import io.ralraro.mock.mockFromJSON
import java.io.Closeable
import java.io.InputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

interface ContractStub : Closeable

class HttpStub(
    private val feature: Feature,
    host: String = "localhost",
    port: Int = 9000,
    private val log: (String) -> Unit = ::consoleLog
) : ContractStub {
    private class Answer(val status: Int, val body: String, val headers: Map<String, String> = emptyMap())

    private val expectations = CopyOnWriteArrayList<MockScenario>()
    private val server = ServerSocket(port, 50, InetAddress.getByName(host))

    init {
        thread(isDaemon = true, name = "HttpStub-$port") {
            while (true) {
                val socket = try { server.accept() } catch (e: SocketException) { break }
                thread(isDaemon = true) { socket.use { serve(it) } }
            }
        }
    }

    private fun serve(socket: Socket) {
        val input = socket.getInputStream().buffered()
        val (method, path) = (input.readLine() ?: return).split(" ")
        var contentLength = 0
        while (true) {
            val header = input.readLine()
            if (header.isNullOrEmpty()) break
            if (header.substringBefore(":").trim().equals("Content-Length", ignoreCase = true))
                contentLength = header.substringAfter(":").trim().toInt()
        }
        val body = String(input.readNBytes(contentLength), Charsets.UTF_8)
        val answer = answer(method, path, body)
        log("$method $path $body -> ${answer.status} ${answer.body}")
        val bytes = answer.body.toByteArray(Charsets.UTF_8)
        val head = answer.headers.entries.joinToString("") { "${it.key}: ${it.value}\r\n" }
        socket.getOutputStream().apply {
            write("HTTP/1.1 ${answer.status} Stub\r\n${head}Content-Type: application/json\r\nContent-Length: ${bytes.size}\r\nConnection: close\r\n\r\n".toByteArray())
            write(bytes)
            flush()
        }
    }

    private fun answer(method: String, path: String, body: String): Answer {
        if (method == "POST" && path == "/_ralraro/expectations") {
            return try {
                val json = parsedJSONObject(body).jsonObject
                val items = (json["expectations"] as? JSONArrayValue)?.list ?: listOf(JSONObjectValue(json))
                expectations.addAll(items.map { mockFromJSON((it as JSONObjectValue).jsonObject) })
                Answer(200, "{}")
            } catch (e: Exception) {
                Answer(400, exceptionCauseMessage(e))
            }
        }
        val request = HttpRequest(method, path, StringValue(body))
        expectations.lastOrNull { it.request.toPattern().matches(request, Resolver()) is Result.Success }
            ?.let { return Answer(it.response.status, it.response.body.toStringLiteral()) }
        val random = feature.randomResponse(method, path) ?: return Answer(400, "No expectation matched $method $path")
        return Answer(200, random.toString(), mapOf("X-Ralraro-Type" to "random"))
    }

    private fun InputStream.readLine(): String? {
        val line = StringBuilder()
        while (true) {
            val byte = read()
            if (byte == -1) return if (line.isEmpty()) null else line.toString()
            if (byte == '\n'.code) return line.toString().trimEnd('\r')
            line.append(byte.toChar())
        }
    }

    override fun close() {
        server.close()
    }
}

// Starts the stub server with the JDBC stub's spec on the port given as the first argument.
fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toInt() ?: 9000
    HttpStub(JdbcStub.specFeature, port = port)
    consoleLog("Stub server listening on localhost:$port")
    Thread.currentThread().join()
}
