/*
 * Test fixture that runs an HTTP server on the loopback interface, points the client configuration
 * at it and starts Koin, so networked code can be exercised end to end; close stops Koin and then
 * the server. The path of each request goes to the reply function, and the status and body it
 * returns are sent back as the response. awaitValue blocks until a StateFlow holds a matching
 * value and fails with a timeout after ten seconds.
 */
package com.seldaro.commerce.feature.pricing

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.coreModule
import com.seldaro.core.network.rest.SeldaroClientConfig
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.core.module.Module

/** Loopback backend: [reply] maps the request path to (status, body). Starts Koin with core and [modules]. */
class CommerceLoopback(vararg modules: Module, reply: (String) -> Pair<Int, String>) : AutoCloseable {
    /**
     * Port 0 lets the system pick a free port, which is read back from server.address when the
     * client address is set.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    init {
        server.createContext("/") { ex ->
            val (status, body) = reply(ex.requestURI.path)
            val bytes = body.encodeToByteArray()
            // An empty body is sent with length -1, which HttpServer treats as a response without
            // a body.
            ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
        SeldaroClientConfig.appId = "app"
        // Core module first, then the caller's modules, so tests add only the network or handler
        // singles they need.
        startKoin { modules(listOf(coreModule) + modules) }
        SeldaroConfig.shared().activeServerAddress = "http://127.0.0.1:${server.address.port}"
    }

    override fun close() {
        stopKoin()
        server.stop(0)
    }
}

/** Waits until [flow] holds a value matching [predicate] and returns it. */
fun <T> StateFlow<T>.awaitValue(predicate: (T) -> Boolean): T =
    runBlocking { withTimeout(10_000) { first(predicate) } }
