/*
 * Lets a JNDI naming context build a StubDataSource from a Reference whose string properties
 * supply the host, port, stub directory, verbose flag, name and type. host and port are required;
 * the other properties may be absent.
 */
package io.ralraro.jdbc.stub2

import io.ralraro.core.pattern.ContractException
import java.io.File
import java.util.Hashtable
import javax.naming.Context
import javax.naming.Name
import javax.naming.Reference
import javax.naming.spi.ObjectFactory

class StubDataSourceFactory : ObjectFactory {
    override fun getObjectInstance(
        obj: Any?,
        name: Name?,
        nameCtx: Context?,
        environment: Hashtable<*, *>?
    ): Any {
        if(obj is Reference) {
            // Each property is read from its RefAddr content as text, and is null when the
            // property is missing.
            val host = obj.get("host")?.content?.toString()
            val port = obj.get("port")?.content?.toString()
            val stubDirectoryPath = obj.get("stubDirectoryPath")?.content?.toString()
            val verbose = obj.get("verbose")?.content?.toString()
            val dataSourceName = obj.get("dataSourceName")?.content?.toString()
            val dataSourceType = obj.get("dataSourceType")?.content?.toString()

            if(host == null)
                throw ContractException("Specify the host for the StubDataSource in the host property of the Resource")

            if(port == null)
                throw ContractException("Specify the port for the StubDataSource in the port property of the Resource")

            // Only the exact text "true" prints this message, and the stub directory appears in it
            // as a canonical path.
            if(verbose == "true") println("Creating StubDataSource with host $host and port $port" + (if(stubDirectoryPath != null) ", loading stubs from ${File(stubDirectoryPath).canonicalPath}" else ""))

            // A missing verbose property is passed on as "false".
            return StubDataSource(host, port, stubDirectoryPath, verbose ?: "false", dataSourceName, dataSourceType)
        } else {
            throw ContractException("Can't instantiate an DataSource without a javax.naming.Reference object")
        }
    }
}
