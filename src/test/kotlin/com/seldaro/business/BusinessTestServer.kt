package com.seldaro.business

import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.auth.di.authModule
import com.seldaro.business.di.businessModule
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.coreModule
import com.seldaro.core.feature.attendance.di.attendanceModule
import com.seldaro.core.feature.auth.model.SeldaroUser
import com.seldaro.core.network.rest.SeldaroClientConfig
import com.seldaro.storage.di.storageModule
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin

/**
 * Loopback backend for the business tests: [reply] maps a request path and its JSON body to a 200
 * body, or null for a 404. Starts Koin with core (and its attendance networks), storage, auth and business, signed in as "owner".
 */
class BusinessTestServer(private val reply: (String, String) -> String?) : AutoCloseable {
    val bodies = ConcurrentHashMap<String, String>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    init {
        server.createContext("/") { ex ->
            val path = ex.requestURI.path
            val body = ex.requestBody.readBytes().decodeToString().also { bodies[path] = it }
            val bytes = reply(path, body)?.encodeToByteArray()
            ex.sendResponseHeaders(if (bytes == null) 404 else 200, bytes?.size?.toLong() ?: -1)
            ex.responseBody.use { out -> bytes?.let(out::write) }
        }
        server.start()
        SeldaroClientConfig.appId = "app"
        startKoin { modules(coreModule, attendanceModule, storageModule, authModule, businessModule) }
        SeldaroConfig.shared().activeServerAddress = "http://127.0.0.1:${server.address.port}"
        AuthHandler.shared().storeSession(SeldaroUser(id = "owner", name = "Owner"), "token")
    }

    override fun close() {
        stopKoin()
        server.stop(0)
        SeldaroClientConfig.appId = ""
    }
}
