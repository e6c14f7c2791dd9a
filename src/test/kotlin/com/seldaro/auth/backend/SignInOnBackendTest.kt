/*
 * Signs in by email code with only the core, storage and auth Koin modules started by hand, not
 * the full app start, against BackendServer on a free port. The code is read from BackendServer
 * and verified through OtpNetwork. The returned user and tokens are then stored in AuthHandler,
 * which must report that user as logged in. Teardown undoes each piece of global setup so later
 * tests start from scratch.
 */
package com.seldaro.auth.backend

import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.auth.di.authModule
import com.seldaro.auth.features.otp.network.OtpNetwork
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.coreModule
import com.seldaro.core.feature.otp.network.SendOtpEmailRequest
import com.seldaro.core.feature.otp.network.VerifyOtpEmailRequest
import com.seldaro.core.network.rest.SeldaroClientConfig
import com.seldaro.storage.di.storageModule
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import stubs.backend.BackendServer

/** Email one-time-code sign-in through the SDK's own network class against the backend stand-in. */
class SignInOnBackendTest {
    @After
    fun stop() {
        stopKoin()
        BackendServer.stop()
        // appId is a global on SeldaroClientConfig, so it is reset along with Koin and the server.
        SeldaroClientConfig.appId = ""
    }

    @Test
    fun emailCodeSignsInAndTheSessionIsStored() = runBlocking {
        // Port 0 asks for any free port, and the chosen port is returned for the address below.
        val port = BackendServer.start(port = 0)
        SeldaroClientConfig.appId = "app"
        startKoin { modules(coreModule, storageModule, authModule) }
        // Points the SDK's active server at the local server on the chosen port.
        SeldaroConfig.shared().activeServerAddress = "http://127.0.0.1:$port"
        val otp = OtpNetwork.shared()

        assertTrue(otp.sendEmailOtpAsync(SendOtpEmailRequest(email = "ann@example.com")).isSuccess)
        val code = BackendServer.lastOtp("ann@example.com")!!
        // The verified reply carries the user and both tokens; the !! below fail the test if any
        // is missing.
        val verified = otp.verifyEmailOtpAsync(VerifyOtpEmailRequest("ann@example.com", code, "LOGIN", "", "web")).getOrThrow()

        val handler = AuthHandler.shared()
        handler.storeSession(verified.payload!!, verified.token!!, verified.refreshToken!!)
        // isLoggedIn is asserted only after checkIfLoggedIn has run on the stored session.
        handler.checkIfLoggedIn()
        assertTrue(handler.isLoggedIn())
        assertEquals(verified.payload!!.id, handler.userId)
    }
}
