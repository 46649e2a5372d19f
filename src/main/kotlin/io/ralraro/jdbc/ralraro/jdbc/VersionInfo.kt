/*
 * Exposes fixed build metadata as constants; describe returns the version prefixed with "v".
 */
package io.ralraro.jdbc.ralraro.jdbc

/**
 * Build metadata for ralraro-jdbc.
 */
public object VersionInfo {
    public val version: String = "0.12.2"
    public val gitCommit: String = "b2027d331b26b6a4d874a5b8508098bee5304d7d"
    /**
     * The short commit is the first eight characters of gitCommit.
     */
    public val gitShortCommit: String = "b2027d33"
    public val group: String = "io.ralraro.jdbc"
    public val name: String = "ralraro-jdbc"

    /** Human readable description, e.g. "v0.12.2". */
    public fun describe(): String = "v$version"
}
