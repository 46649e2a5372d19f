/*
 * Adds a LicenseResolver shorthand that records JDBC product usage in a mode, defaulting the
 * insights URL and features.
 */
package io.ralraro.jdbc.license

import io.ralraro.license.core.LicenseResolver
import io.ralraro.license.core.LicensedProduct

fun LicenseResolver.utilizeLicense(mode: Enum<*>, url: String = "https://insights.example", features: Set<String> = emptySet()) {
    this.utilize(insightsServerUrl = url, product = LicensedProduct.JDBC, mode = mode, features = features)
}
