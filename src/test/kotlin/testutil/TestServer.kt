/*
 * The server starts in init and runs until close stops it with no delay. Each exchange is
 * recorded, passed to the beforeAnswer hook, and then answered by exact path.
 */
package testutil

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** An HTTP server on 127.0.0.1 that answers each path from [answers] and records each request. */
class TestServer(private val answers: Map<String, String>, port: Int = 0) : AutoCloseable {

    data class Request(val method: String, val uri: String, val headers: Map<String, String>, val body: String)

    /**
     * Filled on the server's thread. nextRequest waits up to ten seconds and returns null on
     * timeout.
     */
    val requests = LinkedBlockingQueue<Request>()
    /**
     * Runs after the request is recorded and before it is answered.
     */
    var beforeAnswer: () -> Unit = {}
    /**
     * Port 0 lets the system choose a free port, which url then reports.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    val url get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            requests.add(
                Request(
                    exchange.requestMethod,
                    exchange.requestURI.toString(),
                    exchange.requestHeaders.mapValues { it.value.first() },
                    exchange.requestBody.readBytes().decodeToString()
                )
            )
            beforeAnswer()
            val answer = answers[exchange.requestURI.path]
            val bytes = answer.orEmpty().toByteArray()
            // A missing path gets 404 and an empty answer gets 200, both with no body, because -1
            // tells HttpServer there is none. The lookup uses the path alone, ignoring any query.
            exchange.sendResponseHeaders(if (answer == null) 404 else 200, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    fun nextRequest(): Request? = requests.poll(10, TimeUnit.SECONDS)

    override fun close() = server.stop(0)
}
