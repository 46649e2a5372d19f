/*
 * Stand-in for the maker's licence provider base class (io.ralraro.license.core.providers), which no
 * registry serves. It only holds the resource name and priority; the stand-in resolver reads nothing.
 */
package io.ralraro.license.core.providers

abstract class AbstractClasspathLicenseProvider(val resourceName: String, val priority: Int)
