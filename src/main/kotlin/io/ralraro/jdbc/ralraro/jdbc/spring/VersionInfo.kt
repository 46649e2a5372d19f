/*
 * Holds fixed build metadata constants; describe() prefixes the version with "v", giving
 * "v0.12.2".
 */
package io.ralraro.jdbc.ralraro.jdbc.spring

object VersionInfo {
    val version = "0.12.2"
    val gitCommit = "b2027d331b26b6a4d874a5b8508098bee5304d7d"
    val gitShortCommit = "b2027d33"
    val group = "io.ralraro.jdbc"
    val name = "ralraro-jdbc-spring"

    fun describe(): String {
        return "v${version}"
    }
}
