/*
 * Lists SQL value kinds, and each one has a label paired with an integer code. Other carries the
 * label "String", and None has an empty label with the code -1.
 */
package io.ralraro.jdbc.mock

import java.sql.Types

enum class SqlType {
    Timestamp {
        override val info: Pair<String, Int> = Pair("Timestamp", Types.TIMESTAMP)
    },
    Date {
        override val info: Pair<String, Int> = Pair("Date", Types.DATE)
    },
    Time {
        override val info: Pair<String, Int> = Pair("Time", Types.TIME)
    },
    Double {
        override val info: Pair<String, Int> = Pair("Double", Types.DOUBLE)
    },
    Float {
        override val info: Pair<String, Int> = Pair("Float", Types.FLOAT)
    },
    Integer {
        override val info: Pair<String, Int> = Pair("Integer", Types.INTEGER)
    },
    Other {
        override val info: Pair<String, Int> = Pair("String", Types.VARCHAR)
    },
    None {
        override val info: Pair<String, Int> = Pair("", -1)
    };

    abstract val info: Pair<String, Int>
}
