/*
 * Returns the DataSource held by a new DataSourceHolder built from the given port and expectations
 * directory.
 */
package io.ralraro.jdbc.stub

import io.ralraro.jdbc.stub2.DataSourceHolder
import javax.sql.DataSource

class JdbcStubFactory {
    fun createDataSource(port: Int, expectationsDirectory: String): DataSource =
        DataSourceHolder(port, expectationsDirectory).dataSource
}
