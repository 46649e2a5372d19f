/*
 * Lists SQL value kinds, and each one has a label paired with an integer code. Other carries the
 * label "String", and None has an empty label with the code -1.
 */
package io.ralraro.jdbc.mock

enum class SqlType {
    Timestamp {
        override val info: Pair<String, Int> = Pair("Timestamp", 93)
    },
    Date {
        override val info: Pair<String, Int> = Pair("Date", 91)
    },
    Time {
        override val info: Pair<String, Int> = Pair("Time", 92)
    },
    Double {
        override val info: Pair<String, Int> = Pair("Double", 8)
    },
    Float {
        override val info: Pair<String, Int> = Pair("Float", 6)
    },
    Integer {
        override val info: Pair<String, Int> = Pair("Integer", 4)
    },
    Other {
        override val info: Pair<String, Int> = Pair("String", 12)
    },
    None {
        override val info: Pair<String, Int> = Pair("", -1)
    };

    abstract val info: Pair<String, Int>
}
