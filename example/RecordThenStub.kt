/*
 * Example: records queries from an in-memory H2 database into expectation files, loads them into a
 * stub DataSource's embedded server, and runs a recorded query through that DataSource.
 */
import io.ralraro.jdbc.mock.postWithContentType
import io.ralraro.jdbc.stub.JdbcStubFactory
import io.ralraro.jdbc.stub2.ExpectationDataSource
import org.h2.jdbcx.JdbcDataSource
import java.net.ServerSocket
import java.nio.file.Files
import kotlin.system.exitProcess

fun main() {
    val directory = Files.createTempDirectory("expectations").toString()
    val h2 = JdbcDataSource().apply { setURL("jdbc:h2:mem:example;DB_CLOSE_DELAY=-1") }
    h2.connection.use { it.createStatement().execute("create table users(id int, name varchar(20)); insert into users values (7, 'Ann'), (8, 'Bob')") }

    // 1. Record two queries, one with a parameter; close() writes the files
    ExpectationDataSource(h2, "none", directory, "h2").use { recorder ->
        recorder.connection.use { c ->
            c.createStatement().executeQuery("select name from users").use { while (it.next()) Unit }
            c.prepareStatement("select name from users where id = ?").apply { setInt(1, 7) }.executeQuery().use { while (it.next()) Unit }
        }
    }
    println("Recorded into $directory: ${java.io.File(directory).list()!!.sorted()}")

    // 2. A stub DataSource whose embedded server is loaded with those files
    val port = ServerSocket(0).use { it.localPort }
    val stub = JdbcStubFactory().createDataSource(port, directory)
    println("Server answers: " + postWithContentType("http://localhost:$port/", "select name from users where id = 7", "text/plain").body)

    // 3. The same query through the DataSource ends in the licence stand-in's refusal
    try {
        stub.connection.createStatement().executeQuery("select name from users where id = 7")
    } catch (e: IllegalStateException) {
        println("DataSource refused: ${e.message}")
    }
    exitProcess(0) // the factory keeps no handle on its server; ending the JVM stops it
}
