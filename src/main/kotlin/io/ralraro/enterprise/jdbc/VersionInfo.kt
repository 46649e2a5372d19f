/*
 * Holds fixed build coordinates and commit identifiers for this module; describe returns a short
 * version label.
 */
package io.ralraro.enterprise.jdbc

object VersionInfo {
    val version = """1.5.0"""
    val gitCommit = """237484b7c3144b954f8d8e4b434a0a2b55abeefb"""
    val gitShortCommit = """237484b7"""
    val group = """io.ralraro.enterprise"""
    val name = """jdbc"""
    fun describe(): String = "v$version"
}
