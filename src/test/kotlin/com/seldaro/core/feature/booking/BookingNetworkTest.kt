/*
 * Runs BookingNetwork against a real loopback HttpServer, with Koin started from coreModule and
 * SeldaroConfig pointed at the server's port. The handler records into seen each request's path,
 * whether an Idempotency-Key header came with it, and its body. It answers every request with
 * whatever reply holds, always with HTTP 200, so the test scripts the server by changing reply
 * between calls.
 */
package com.seldaro.core.feature.booking

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.coreModule
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.booking.model.Booking
import com.seldaro.core.feature.booking.network.BookingNetwork
import com.seldaro.core.feature.booking.network.CreateBookingRequest
import com.seldaro.core.network.rest.SeldaroClientConfig
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin

class BookingNetworkTest {
    /**
     * Port 0 lets the system choose a free port, which is read back later from server.address.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private var reply = ""
    private var seen = ""

    @Before
    fun start() {
        server.createContext("/") { ex ->
            seen = "${ex.requestURI.path} ${ex.requestHeaders.getFirst("Idempotency-Key") != null} " +
                ex.requestBody.readBytes().decodeToString()
            val bytes = reply.encodeToByteArray()
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
        SeldaroClientConfig.appId = "app"
        startKoin { modules(coreModule) }
        SeldaroConfig.shared().activeServerAddress = "http://127.0.0.1:${server.address.port}"
    }

    @After
    fun stop() {
        // Koin is stopped after each test so that the next @Before can start it again.
        stopKoin()
        server.stop(0)
    }

    @Test
    fun createPostsBookingAndHonoursErrorEnvelope() = runBlocking {
        val network = BookingNetwork()
        val request = CreateBookingRequest(Booking(businessId = "b1", serviceId = "s1"))

        reply = """{"status":"SUCCESS","message":"ok","payload":{"businessId":"b1","status":"CONFIRMED"}}"""
        val created = network.createAsync(request).getOrThrow()
        assertEquals("CONFIRMED", created.payload?.status)
        assertTrue(seen, seen.startsWith("/api/booking/create true ") && "\"businessId\":\"b1\"" in seen)

        // This error envelope still arrives with HTTP 200, so the failure is found from its status
        // field. It surfaces as ApiError.Server with code envelope_error and the envelope's
        // message.
        reply = """{"status":"ERROR","message":"slot taken"}"""
        val error = network.createAsync(request).exceptionOrNull() as ApiError.Server
        assertEquals("envelope_error" to "slot taken", error.code to error.message)
    }
}
