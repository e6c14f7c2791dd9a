/*
 * Gives provider tests a real loopback HTTP server and a Ktor CIO client rewired to it, plus
 * helpers to write replies, read request bodies and keep credentials in memory. A test builds
 * TestHttp with a handler, passes client to the code under test, and closes it with use so the
 * client and server stop together.
 */
package com.seldaro.ai.ai

import com.seldaro.ai.platform.CredentialStorage
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.api.createClientPlugin
import io.ktor.http.URLProtocol
import java.net.InetSocketAddress

/**
 * A local HTTP server for tests, and a Ktor client whose every request (whatever host the
 * code under test names) goes to that server.
 */
class TestHttp(handler: (HttpExchange) -> Unit) : AutoCloseable {
    /**
     * Port 0 lets the system choose a free port. The server starts during construction, so it is
     * already listening before client is built.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // use closes each exchange after the handler returns or throws.
        createContext("/") { exchange -> exchange.use(handler) }
        start()
    }
    val port: Int get() = server.address.port
    val client = HttpClient(CIO) {
        install(
            createClientPlugin("ToLocalServer") {
                // Only the scheme, host and port are rewritten. Path and query stay as they were,
                // so handlers can still route on requestURI.path.
                onRequest { request, _ ->
                    request.url.protocol = URLProtocol.HTTP
                    request.url.host = "127.0.0.1"
                    request.url.port = port
                }
            },
        )
    }

    override fun close() {
        client.close()
        // stop(0) waits for no open exchange, so a handler still blocked inside a response is cut
        // off.
        server.stop(0)
    }
}

fun HttpExchange.reply(status: Int, body: String, type: String = "application/json") {
    val bytes = body.toByteArray()
    responseHeaders.add("Content-Type", type)
    // The length comes from the encoded bytes, not from body.length, so non-ASCII text is framed
    // correctly. Closing the body afterwards completes the exchange.
    sendResponseHeaders(status, bytes.size.toLong())
    responseBody.use { it.write(bytes) }
}

fun HttpExchange.requestText(): String = requestBody.readBytes().decodeToString()

/** Credentials held in memory. */
class MemoryCredentials(vararg pairs: Pair<String, String>) : CredentialStorage {
    // A repeated key keeps the value of its last pair.
    private val values = mutableMapOf(*pairs)
    override fun get(key: String): String? = values[key]
    // Setting null removes the key, so get then returns null, exactly as for a key that was never
    // set.
    override fun set(key: String, value: String?) {
        if (value == null) values.remove(key) else values[key] = value
    }
    override fun delete(key: String) {
        values.remove(key)
    }
}
