/*
 * Stand-in for the maker's utilities (io.ralraro.core.utilities), which no registry serves.
 */
package io.ralraro.core.utilities

// The message of a throwable followed by those of its causes, one per line.
fun exceptionCauseMessage(throwable: Throwable): String =
    generateSequence(throwable) { it.cause }.map { it.message ?: it.javaClass.name }.joinToString("\n")

fun capitalizeFirstChar(text: String): String = text.replaceFirstChar { it.uppercaseChar() }
