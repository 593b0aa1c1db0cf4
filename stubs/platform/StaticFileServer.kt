// Stand-in for the platform's file server: serves a folder (stubs/platform/files) over HTTP on 127.0.0.1.
package platform

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress

class StaticFileServer(private val root: File, port: Int) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    init {
        server.createContext("/") { exchange ->
            val file = File(root, exchange.requestURI.path)
            val body = if (file.isFile) file.readBytes() else null
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong()?.takeIf { it > 0 } ?: -1)
            exchange.responseBody.use { if (body != null) it.write(body) }
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
