/*
 * Exercises AuthHandler's session handling against a JDK HttpServer on a free loopback port whose
 * replies the test controls. The server counts hits per path and answers the email-code routes. It
 * returns a settable reply on the refresh route that can be held on a latch, and accepts any other
 * request only with the bearer token new, else 401. Tests start Koin with the core, storage and
 * auth modules and store a session with an old token. They then call a protected path through
 * seldaroClient to see whether a 401 leads to a refresh and retry or to a signed-out state.
 * Teardown stops Koin and the server and resets appId.
 */
package com.seldaro.auth.core.handler

import com.seldaro.auth.core.state.AuthState
import com.seldaro.auth.di.authModule
import com.seldaro.auth.features.otp.network.OtpNetwork
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.otp.network.SendOtpEmailRequest
import com.seldaro.core.feature.otp.network.VerifyOtpEmailRequest
import com.seldaro.core.di.coreModule
import com.seldaro.core.feature.auth.model.SeldaroUser
import com.seldaro.core.network.rest.SeldaroClientConfig
import com.seldaro.core.network.rest.seldaroClient
import com.seldaro.storage.di.storageModule
import com.sun.net.httpserver.HttpServer
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.post
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin

class AuthSessionTest {

    /**
     * Hits per path, updated from the server's handler threads, hence a ConcurrentHashMap.
     */
    private val hits = ConcurrentHashMap<String, Int>()
    /**
     * Status and body for the refresh route; each test sets it before signing in.
     */
    private var refreshReply: Pair<Int, String> = 200 to ""
    /**
     * The test counts this down to let a held refresh reply go; the handler waits on it for at
     * most ten seconds.
     */
    private val refreshGate = CountDownLatch(1)
    /**
     * Volatile because the handler thread reads it while the test thread sets it.
     */
    @Volatile private var holdRefresh = false
    /**
     * Binding port 0 on the loopback address picks a free port, read back later from
     * server.address.port; backlog 0 leaves the system default.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { ex ->
            val path = ex.requestURI.path
            // Counted before answering, so a held refresh is already visible to the test's polling
            // loop.
            hits.merge(path, 1, Int::plus)
            // The verify route succeeds only when the body contains 123456. Any path not listed is
            // treated as the protected call, which passes only with the bearer token new.
            val (code, body) = when (path) {
                "/api/auth/REFRESH_TOKEN" -> refreshReply.also { if (holdRefresh) refreshGate.await(10, TimeUnit.SECONDS) }
                "/api/otp/send-otp-email" -> 200 to """{"status":"SUCCESS"}"""
                "/api/otp/verify-otp-email" ->
                    if (ex.requestBody.readBytes().decodeToString().contains("\"123456\"")) 200 to
                        """{"status":"SUCCESS","verified":true,"payload":{"id":"u9","email":"a@b.c"},"token":"t9","refreshToken":"r9"}"""
                    else 400 to """{"code":"invalid_otp","message":"Wrong code"}"""
                else -> if (ex.requestHeaders.getFirst("Authorization") == "Bearer new") 200 to """{"status":"SUCCESS"}"""
                else 401 to """{"message":"expired"}"""
            }
            val bytes = body.encodeToByteArray()
            // For sendResponseHeaders, -1 means no body, so an empty reply is sent with no
            // content; otherwise the exact length is given.
            ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        start()
    }

    private fun started(): AuthHandler {
        SeldaroClientConfig.appId = "app"
        startKoin { modules(coreModule, storageModule, authModule) }
        SeldaroConfig.shared().activeServerAddress = "http://127.0.0.1:${server.address.port}"
        return AuthHandler.shared()
    }

    /**
     * A restored session, an old access token plus a refresh token, stored without any sign-in
     * call.
     */
    private fun signedIn(): AuthHandler {
        return started().apply {
            storeSession(SeldaroUser(id = "u1", name = "Ann"), accessToken = "old", refreshToken = "r1")
            checkIfLoggedIn()
        }
    }

    /**
     * Returns the status whether or not seldaroClient throws ResponseException on an error status,
     * since a thrown one still carries the response.
     */
    private fun callProtected(): Int = runBlocking {
        try {
            seldaroClient.post("http://127.0.0.1:${server.address.port}/api/data").status.value
        } catch (e: ResponseException) {
            e.response.status.value
        }
    }

    @After
    fun tearDown() {
        stopKoin()
        server.stop(0)
        SeldaroClientConfig.appId = ""
    }

    @Test
    fun restoredSessionRefreshesOn401AndRetries() {
        // The refresh hands back the token new, which the catch-all route accepts.
        refreshReply = 200 to """{"status":"SUCCESS","payload":{"id":"u1","name":"Ann"},"token":"new","refreshToken":"r2"}"""
        val handler = signedIn()
        assertTrue(handler.authState.value is AuthState.Authenticated)

        assertEquals(200, callProtected())
        assertEquals("new", handler.accessToken)
        assertEquals("r2", handler.refreshToken)
        // Two hits on the protected path: the first, with the old token, gets 401, and the retry
        // after refreshing gets 200.
        assertEquals(2, hits["/api/data"])
        // Exactly one refresh for the one 401.
        assertEquals(1, hits["/api/auth/REFRESH_TOKEN"])
    }

    @Test
    fun aSessionClearedDuringARefreshStaysCleared() {
        refreshReply = 200 to """{"status":"SUCCESS","payload":{"id":"u1","name":"Ann"},"token":"new","refreshToken":"r2"}"""
        // The refresh reply is held so the session can be cleared while that refresh is in flight.
        holdRefresh = true
        val handler = signedIn()
        // The call runs on its own thread because it blocks until the held refresh returns.
        val call = thread { callProtected() }
        // Waits until the server has counted the refresh, so clearToken comes after the refresh
        // started.
        while (hits["/api/auth/REFRESH_TOKEN"] == null) Thread.sleep(10)

        handler.clearToken()
        // Releasing the gate delivers a successful refresh after the session was cleared, and the
        // asserts require that reply not to restore the tokens.
        refreshGate.countDown()
        // join waits up to ten seconds; the call's own status is not checked.
        call.join(10_000)

        assertEquals("", handler.accessToken)
        assertTrue(handler.authState.value is AuthState.Unauthenticated)
    }

    @Test
    fun revokedRefreshTokenEndsTheSession() {
        // A 401 from the refresh route marks the refresh token as revoked, so no retry can
        // succeed.
        refreshReply = 401 to """{"code":"auth_error","message":"Token has been revoked"}"""
        val handler = signedIn()

        // The caller gets a 401, and the session must be ended rather than kept with the old
        // token.
        assertEquals(401, callProtected())
        assertEquals("", handler.accessToken)
        assertTrue(handler.authState.value is AuthState.Unauthenticated)
    }

    @Test
    fun emailCodeSignInStoresTheSession() = runBlocking {
        val handler = started()
        val otp = OtpNetwork.shared()
        assertTrue(otp.sendEmailOtpAsync(SendOtpEmailRequest(email = "a@b.c")).isSuccess)
        // Any code other than 123456 gets the server's 400 with invalid_otp, which the SDK must
        // map to ApiError.Validation.
        assertTrue(otp.verifyEmailOtpAsync(VerifyOtpEmailRequest("a@b.c", "000000", "LOGIN", "", "web")).exceptionOrNull() is ApiError.Validation)

        val verified = otp.verifyEmailOtpAsync(VerifyOtpEmailRequest("a@b.c", "123456", "LOGIN", "", "web")).getOrThrow()
        // The tokens from the verify reply are stored the same way as the restored session above.
        handler.storeSession(verified.payload!!, verified.token!!, verified.refreshToken!!)
        handler.checkIfLoggedIn()
        assertTrue(handler.isLoggedIn())
        assertEquals("u9", handler.userId)
        assertEquals("t9", handler.accessToken)
    }
}
