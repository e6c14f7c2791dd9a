package com.seldaro.compute

import com.seldaro.compute.di.computeModule
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.coreModule
import com.seldaro.core.network.rest.SeldaroClientConfig
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin

/**
 * Loopback server for the compute tests: [reply] maps "METHOD /path" and the number of earlier
 * hits on it to a 200 body, or to null for a 404. Starts Koin with core and compute pointed at it.
 */
class ComputeTestServer(private val reply: (String, Int) -> String?) : AutoCloseable {
    val bodies = ConcurrentHashMap<String, String>()
    val hits = ConcurrentHashMap<String, Int>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    init {
        server.createContext("/") { ex ->
            val key = "${ex.requestMethod} ${ex.requestURI.path}"
            bodies[key] = ex.requestBody.readBytes().decodeToString()
            val out = reply(key, hits.merge(key, 1, Int::plus)!! - 1)
            val bytes = out.orEmpty().encodeToByteArray()
            ex.sendResponseHeaders(if (out == null) 404 else 200, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
        SeldaroClientConfig.appId = "app"
        startKoin { modules(coreModule, computeModule) }
        SeldaroConfig.shared().activeServerAddress = "http://127.0.0.1:${server.address.port}"
    }

    override fun close() {
        stopKoin()
        server.stop(0)
    }
}

/** Runs a callback-style call and returns what its callback received. */
fun <T> awaitCallback(call: ((T) -> Unit) -> Unit): T {
    val result = CompletableFuture<T>()
    call { result.complete(it) }
    return result.get(20, TimeUnit.SECONDS)
}

/** Waits until [flow] holds a value matching [predicate] and returns it. */
fun <T> StateFlow<T>.awaitValue(predicate: (T) -> Boolean): T =
    runBlocking { withTimeout(30_000) { first(predicate) } }
