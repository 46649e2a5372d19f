/*
 * Converts JDBC values into Ralraro Value objects or quoted SQL literal text, binds parameters
 * into placeholder queries, and locates the type info file.
 */
@file:JvmName("SqlValues")

package io.ralraro.jdbc.stub2

import io.ralraro.core.value.BooleanValue
import io.ralraro.core.value.NullValue
import io.ralraro.core.value.NumberValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import java.io.File
import java.sql.Time
import java.sql.Timestamp
import java.util.Date

// Replaces each "?" placeholder in turn with the literal form of the matching parameter.
fun bindParameters(query: String, parameters: List<Any?>): StringValue {
    // Each "?" is looked for after the literals already bound, so for example "a = ? and b = ?"
    // with "why?" and 1 becomes "a = 'why?' and b = 1".
    var bindings = query
    var position = 0
    parameters.forEach { param ->
        val placeholder = bindings.indexOf("?", position)
        if (placeholder >= 0) {
            val literal = toSqlLiteral(param)
            bindings = bindings.replaceRange(placeholder, placeholder + 1, literal)
            position = placeholder + literal.length
        }
    }

    return StringValue(bindings)
}

/**
 * Timestamp and Time are subclasses of java.util.Date, so they must be matched before the Date
 * branch to get their own mocktype tag.
 */
fun toValue(value: Any?): Value {
    return when (value) {
        is Number -> NumberValue(value)
        is Boolean -> BooleanValue(value)
        is String -> StringValue(value.replace("<", " "))
        is Timestamp -> StringValue("(mocktype:${Timestamp::class.simpleName?.lowercase()}) $value")
        is Time -> StringValue("(mocktype:${Time::class.simpleName?.lowercase()}) $value")
        is Date -> StringValue("(mocktype:${Date::class.simpleName?.lowercase()}) $value")
        null -> NullValue
        else -> StringValue(value.toString())
    }
}

/**
 * Numbers and booleans stay unquoted, null becomes NULL, and everything else is wrapped in single
 * quotes.
 */
fun toSqlLiteral(value: Any?): String {
    return when (value) {
        is Number, is Boolean -> value.toString()
        is String -> "'${value.replace("<", " ")}'"
        is Timestamp -> "'$value'"
        null -> "NULL"
        else -> "'${value}'"
    }
}

fun typeInfoFile(directoryPath: String, typeInfoName: String): File {
    // For example, directory "stubs" and name "db" give the file stubs/db.typeinfo.
    return File(directoryPath).resolve("$typeInfoName.typeinfo")
}
