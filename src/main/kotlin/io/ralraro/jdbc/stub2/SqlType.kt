/*
 * Enumerates the SQL value kinds the stub distinguishes, and through typeInfo each one pairs a
 * type name with a java.sql.Types code.
 */
package io.ralraro.jdbc.stub2

import java.sql.Types

enum class SqlType {
    Timestamp {
        override val typeInfo = Pair("Timestamp", Types.TIMESTAMP)
    },
    Date {
        override val typeInfo = Pair("Date", Types.DATE)
    },
    Time {
        override val typeInfo = Pair("Time", Types.TIME)
    },
    Double {
        override val typeInfo = Pair("Double", Types.DOUBLE)
    },
    Float {
        override val typeInfo = Pair("Float", Types.FLOAT)
    },
    Integer {
        override val typeInfo = Pair("Integer", Types.INTEGER)
    },
    /**
     * Values that match no other kind are treated as strings with the VARCHAR code, while None
     * carries an empty name and -1.
     */
    Other {
        override val typeInfo = Pair("String", Types.VARCHAR)
    },
    None {
        override val typeInfo = Pair("", -1)
    };

    abstract val typeInfo: Pair<String, Int>
}
