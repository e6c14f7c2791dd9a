/*
 * Runs CommerceAgentService against a loopback HttpServer that records each path's raw query and
 * can stall the policy endpoint. The first test checks that loadMoreActivity sends the cursor from
 * the previous refresh as one percent-encoded query value. The second checks that a slow policy
 * read ends in an error while the triggers and activity reads still finish.
 */
package com.seldaro.commerce.agent

import com.seldaro.ai.ai.MemoryCredentials
import com.seldaro.ai.commerce.CommerceAgentService
import com.sun.net.httpserver.HttpServer
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class CommerceAgentServiceTest {

    /**
     * The cursor holds '+', '/' and '=' characters, which must be percent-encoded to travel as a
     * single query value.
     */
    private val cursor = "MjAyNi0xMi0xNw+/x=="
    private val queries = ConcurrentHashMap<String, String>()
    /**
     * Volatile because the test thread writes it and server threads read it.
     */
    @Volatile private var policyDelayMs = 0L
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        // With no executor set, the server handles one exchange at a time; a cached pool lets a
        // stalled policy request run beside the other reads.
        executor = Executors.newCachedThreadPool()
        createContext("/") { ex ->
            val path = ex.requestURI.path
            ex.requestURI.rawQuery?.let { queries[path] = it }
            if (path.endsWith("/policy")) Thread.sleep(policyDelayMs)
            val body = when {
                // Only an activity request without a query gets a cursor, so the first refresh
                // returns it and a load-more does not.
                path.endsWith("/activity") && ex.requestURI.rawQuery == null -> """{"payload":[],"nextCursor":"$cursor"}"""
                path.endsWith("/policy") -> """{"payload":null}"""
                else -> """{"payload":[]}"""
            }.encodeToByteArray()
            // Writing may throw once the client has stopped waiting for a stalled request;
            // runCatching keeps that inside the handler.
            runCatching {
                ex.sendResponseHeaders(200, body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
        }
        start()
    }
    private val client = HttpClient(CIO)
    private val service = CommerceAgentService(
        MemoryCredentials("access_token" to "t1"),
        client,
        baseUrl = "http://127.0.0.1:${server.address.port}",
    )

    @After
    fun tearDown() {
        client.close()
        server.stop(0)
    }

    @Test
    fun loadMoreSendsTheCursorAsOneQueryValue() = runBlocking {
        service.refreshActivity()
        service.loadMoreActivity()

        val query = queries.getValue("/api/ai/v1/commerce/activity")
        // No '&' means the cursor was not split into several parameters.
        assertFalse(query, query.contains('&'))
        assertEquals(cursor, URLDecoder.decode(query.removePrefix("cursor="), Charsets.UTF_8))
    }

    @Test
    fun aPolicyTimeoutIsShownAndTheOtherReadsStillRun() = runBlocking {
        // Each policy response is held back 13 s; refreshAll is expected to report an error for it
        // rather than fail the whole refresh.
        policyDelayMs = 13_000
        service.refreshAll()

        val state = service.state.value
        assertFalse(state.loadingPolicy)
        assertTrue(state.error.orEmpty().isNotEmpty())
        assertFalse(state.loadingTriggers)
        // The activity cursor still arrives, so the policy stall did not hold up the activity
        // read.
        assertEquals(cursor, state.activityCursor)
    }
}
