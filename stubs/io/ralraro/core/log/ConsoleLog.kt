/*
 * Stand-in for the maker's logging (io.ralraro.core.log), which no registry serves.
 */
package io.ralraro.core.log

fun consoleLog(line: String) = println(line)
