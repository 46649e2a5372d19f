/*
 * Enumerates the SQL column types handled here, each paired with a result-set type name and a
 * java.sql.Types code.
 */
package io.ralraro.jdbc.stub

import java.sql.Types

enum class SQLType {
    Timestamp {
        override val resultSetTypeInfo: Pair<String, Int> = Pair("Timestamp", Types.TIMESTAMP)
    },
    Date {
        override val resultSetTypeInfo: Pair<String, Int> = Pair("Date", Types.DATE)
    },
    Time {
        override val resultSetTypeInfo: Pair<String, Int> = Pair("Time", Types.TIME)
    },
    Double {
        override val resultSetTypeInfo: Pair<String, Int> = Pair("Double", Types.DOUBLE)
    },
    Float {
        override val resultSetTypeInfo: Pair<String, Int> = Pair("Float", Types.FLOAT)
    },
    Integer {
        override val resultSetTypeInfo: Pair<String, Int> = Pair("Integer", Types.INTEGER)
    },
    /**
     * Any type not listed above falls back to the String name with VARCHAR.
     */
    Other {
        override val resultSetTypeInfo: Pair<String, Int> = Pair("String", Types.VARCHAR)
    },
    None {
        override val resultSetTypeInfo: Pair<String, Int> = Pair("", -1)
    };

    // Result set type name and java.sql.Types code for this SQL type
    abstract val resultSetTypeInfo: Pair<String, Int>
}
