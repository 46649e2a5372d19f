/*
 * Boots a non-web Spring Boot context from an auto-configuration-only application. It checks that
 * a DataSource bean exists only when ralraro.jdbc.stub.enabled is true. With that property set, it
 * also checks that the embedded server on the given port answers from the expectation directory.
 */
package io.ralraro.jdbc.stub.spring

import io.ralraro.jdbc.mock.postWithContentType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.springframework.boot.WebApplicationType
import org.springframework.boot.autoconfigure.EnableAutoConfiguration
import org.springframework.boot.builder.SpringApplicationBuilder
import java.io.File
import java.net.ServerSocket
import javax.sql.DataSource

@EnableAutoConfiguration
open class Application

class AutoConfigurationTest {
    @TempDir
    lateinit var dir: File

    /**
     * Each call builds a fresh context, and the caller closes it with use.
     */
    private fun start(vararg properties: String) =
        SpringApplicationBuilder(Application::class.java).web(WebApplicationType.NONE).properties(*properties).run()

    @Test
    fun `the stub DataSource is there only with the property set to true`() {
        val port = ServerSocket(0).use { it.localPort }
        dir.resolve("users.json").writeText("""{"query": "select 1", "response": {"rows": [{"one": 1}]}}""")
        start("ralraro.jdbc.stub.enabled=true", "ralraro.jdbc.stub.port=$port", "ralraro.jdbc.stub.expectations.directory=${dir.path}").use {
            assertEquals(1, it.getBeansOfType(DataSource::class.java).size)
            // The server answers a raw SQL body posted as text/plain with the file's response
            // object.
            assertEquals("""{"rows":[{"one":1}]}""", postWithContentType("http://localhost:$port/", "select 1", "text/plain").body)
        }
        // Both false and an absent property leave the context without any DataSource.
        start("ralraro.jdbc.stub.enabled=false").use { assertTrue(it.getBeansOfType(DataSource::class.java).isEmpty()) }
        start().use { assertTrue(it.getBeansOfType(DataSource::class.java).isEmpty()) }
    }
}
