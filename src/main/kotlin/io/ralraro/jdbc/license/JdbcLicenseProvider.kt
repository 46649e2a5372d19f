/*
 * Supplies the default JDBC trial license from a classpath resource, registered with priority 10.
 */
package io.ralraro.jdbc.license

import io.ralraro.license.core.providers.AbstractClasspathLicenseProvider

class JdbcLicenseProvider : AbstractClasspathLicenseProvider(defaultLicenseFile, priority = 10) {
    companion object {
        private const val defaultLicenseFile = "ralraro-default-trial-license-jdbc.txt"
    }
}
