package com.lormevia.app.lormevia_app

import com.sun.net.httpserver.HttpServer

import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

/**
 * Stand-in for the servers the companion reaches over HTTP (the LifeRing hotspot's setup server
 * and the companion runtime's server): a server on this machine's loopback that answers each path
 * with what the test or the start gives it, and records the requests it gets.
 */
class LoopbackHttpServer : AutoCloseable {
    data class Request(val method: String, val path: String, val headers: Map<String, String>, val body: String)

    private class Answer(val status: Int, val body: String, val contentType: String)

    private val answers = ConcurrentHashMap<String, Answer>()
    val requests = CopyOnWriteArrayList<Request>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    init {
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            val body = exchange.requestBody.use { it.readBytes() }.toString(Charsets.UTF_8)
            requests += Request(
                exchange.requestMethod,
                path,
                exchange.requestHeaders.entries.associate { it.key.lowercase() to it.value.first() },
                body,
            )
            val answer = answers[path] ?: Answer(404, "", "text/plain")
            val bytes = answer.body.toByteArray(Charsets.UTF_8)
            exchange.responseHeaders.add("Content-Type", answer.contentType)
            exchange.sendResponseHeaders(answer.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.executor = Executors.newCachedThreadPool()
        server.start()
    }

    /** host:port of the server, the form the setup gateway setting takes. */
    val hostPort: String get() = "${server.address.hostString}:${server.address.port}"
    val baseUrl: String get() = "http://$hostPort"

    fun answer(path: String, status: Int, body: String, contentType: String = "application/json") {
        answers[path] = Answer(status, body, contentType)
    }

    override fun close() = server.stop(0)
}
