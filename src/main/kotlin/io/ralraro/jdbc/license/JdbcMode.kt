/*
 * Lists the license usage modes; MOCK is passed whenever a query runs.
 */
package io.ralraro.jdbc.license

enum class JdbcMode {
    MOCK
}
