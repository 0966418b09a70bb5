package com.garlalin.agent.android.tools

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

/**
 * Stands in for an outside HTTP service on localhost: [answer] maps "METHOD /path?query" and the
 * request body to a status and body (null: 404), with [url] in reach; every request is kept as "METHOD /path?query body".
 */
internal class LocalHttp(private val answer: LocalHttp.(String, String) -> Pair<Int, String>?) : AutoCloseable {
    val requests = mutableListOf<String>()
    /**
     * Port 0 lets the system pick a free port, so tests running side by side never collide; url
     * reads the bound port back.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            val line = "${exchange.requestMethod} ${exchange.requestURI}"
            val body = exchange.requestBody.readBytes().decodeToString()
            // The server thread appends here while the test thread reads the list, so both sides
            // need the same lock.
            synchronized(requests) { requests += "$line $body".trim() }
            val (code, reply) = answer(line, body) ?: (404 to "{}")
            val bytes = reply.toByteArray()
            exchange.sendResponseHeaders(code, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    /**
     * stop(0) closes at once instead of waiting for open exchanges to finish.
     */
    override fun close() = server.stop(0)
}
