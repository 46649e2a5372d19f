/*
 * Stand-in for the maker's licence library (io.ralraro.license.core), which no registry serves. It
 * stands for a licence server and always refuses: every utilize call throws. It contacts no host.
 */
package io.ralraro.license.core

enum class LicensedProduct { ENTERPRISE, JDBC }

enum class RalraroFeature { MOCK }

enum class RalraroProtocol { JDBC }

object LicenseResolver {
    fun utilize(product: LicensedProduct, feature: RalraroFeature, protocols: List<RalraroProtocol>) {
        throw IllegalStateException("No valid licence found for $product $feature over $protocols")
    }

    fun utilize(insightsServerUrl: String, product: LicensedProduct, mode: Enum<*>, features: Set<String>) {
        throw IllegalStateException("No valid licence found for $product in mode $mode")
    }
}
