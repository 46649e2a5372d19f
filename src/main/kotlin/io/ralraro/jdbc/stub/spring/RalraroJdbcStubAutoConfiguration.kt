/*
 * Spring configuration that is active only when ralraro.jdbc.stub.enabled equals "true" and
 * registers a primary DataSource built from the injected port and expectations directory, falling
 * back to defaults when these are unset.
 */
package io.ralraro.jdbc.stub.spring

import io.ralraro.jdbc.stub.JdbcStubFactory
import java.io.File
import javax.sql.DataSource
import org.springframework.beans.factory.annotation.Value
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.context.annotation.Primary

@Configuration
@ConditionalOnProperty(name = ["ralraro.jdbc.stub.enabled"], havingValue = "true")
open class RalraroJdbcStubAutoConfiguration {
    /**
     * Kept as a String and converted to Int only when the bean is created.
     */
    @Value("\${ralraro.jdbc.stub.port:9010}")
    lateinit var jdbcStubPort: String

    /**
     * A relative path is resolved against the JVM working directory.
     */
    @Value("\${ralraro.jdbc.stub.expectations.directory:./src/test/resources/ralraro/jdbc/expectations}")
    lateinit var jdbcStubExpectationsDirectory: String

    // Data source backed by the JDBC stub on the configured port, using the expectations directory's absolute path.
    @Primary
    @Bean
    open fun dataSource(): DataSource? {
        // A non-numeric port makes toInt() throw NumberFormatException, which fails bean creation.
        return JdbcStubFactory().createDataSource(jdbcStubPort.toInt(), File(jdbcStubExpectationsDirectory).absolutePath)
    }
}
