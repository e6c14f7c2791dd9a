package com.seldaro.communication.support

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.coreModule
import com.seldaro.core.network.rest.SeldaroClientConfig
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.runBlocking
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin

/**
 * Loopback server for the communication tests: [reply] maps "POST /path" to a 200 body, or to
 * null for a 404; the body each path received is kept in [bodies]. Starts Koin with core pointed
 * at it.
 */
class CommunicationTestServer(private val reply: (String) -> String?) : AutoCloseable {
    val bodies = ConcurrentHashMap<String, String>()
    val headers = ConcurrentHashMap<String, String>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    init {
        server.createContext("/") { ex ->
            val key = "${ex.requestMethod} ${ex.requestURI.path}"
            bodies[key] = ex.requestBody.readBytes().decodeToString()
            ex.requestHeaders.getFirst("Idempotency-Key")?.let { headers[key] = it }
            val bytes = reply(key)?.encodeToByteArray()
            ex.sendResponseHeaders(if (bytes == null) 404 else 200, if (bytes == null || bytes.isEmpty()) -1 else bytes.size.toLong())
            ex.responseBody.use { if (bytes != null) it.write(bytes) }
        }
        server.start()
        SeldaroClientConfig.appId = "app"
        startKoin { modules(coreModule) }
        SeldaroConfig.shared().activeServerAddress = "http://127.0.0.1:${server.address.port}"
    }

    override fun close() {
        stopKoin()
        server.stop(0)
    }
}

/** Runs a suspending callback-style call and returns what its callback received. */
fun <T> callback(call: suspend ((T) -> Unit) -> Unit): T = runBlocking {
    var result: Result<T>? = null
    call { result = Result.success(it) }
    result!!.getOrThrow()
}
