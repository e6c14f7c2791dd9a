package com.seldaro.ai.auth

import com.seldaro.ai.platform.AndroidCredentialStorage
import com.seldaro.auth.di.authModule
import com.seldaro.auth.features.otp.network.OtpNetwork
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.coreModule
import com.seldaro.core.feature.otp.network.SendOtpEmailRequest
import com.seldaro.core.feature.otp.network.VerifyOtpEmailRequest
import com.seldaro.core.network.rest.SeldaroClientConfig
import com.seldaro.storage.di.storageModule
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.backend.BackendServer

/** The subscription a signed-in user holds, read from the backend stand-in, and the checkout it offers. */
@RunWith(RobolectricTestRunner::class)
class SubscriptionOnBackendTest {
    @After
    fun stop() {
        stopKoin()
        BackendServer.stop()
        SeldaroClientConfig.appId = ""
    }

    @Test
    fun unpaidUserReadsTheFreePlanAndGetsACheckoutLink() = runBlocking {
        val port = BackendServer.start(port = 0)
        SeldaroClientConfig.appId = "app"
        startKoin { modules(coreModule, storageModule, authModule) }
        SeldaroConfig.shared().activeServerAddress = "http://127.0.0.1:$port"
        val storage = AndroidCredentialStorage(RuntimeEnvironment.getApplication())
        val http = HttpClient(CIO)
        val repository = KtorSubscriptionRepository(storage, http)
        // Signed out: no checkout, and the kill-switch gate fails closed.
        assertEquals(CheckoutStart.NotSignedIn, repository.startCheckoutDetailed(SubscriptionTier.PRO))
        assertFalse(KtorRemoteKillSwitches(storage, http).refresh())

        val otp = OtpNetwork.shared()
        otp.sendEmailOtpAsync(SendOtpEmailRequest(email = "ann@example.com")).getOrThrow()
        val code = BackendServer.lastOtp("ann@example.com")!!
        storage["access_token"] = otp.verifyEmailOtpAsync(VerifyOtpEmailRequest("ann@example.com", code, "LOGIN", "", "web")).getOrThrow().token!!

        val subscription = repository.refresh()
        assertEquals(SubscriptionTier.FREE, subscription.tier)
        assertEquals(subscription, repository.subscription.value)
        assertTrue(repository.startCheckoutDetailed(SubscriptionTier.PRO) is CheckoutStart.Ready)

        // The subscription gate is off as the catalog is seeded, and on once a platform admin sets it there.
        val killSwitches = KtorRemoteKillSwitches(storage, http)
        assertFalse(killSwitches.refresh())
        http.post("http://127.0.0.1:$port/api/admin/feature-catalog") {
            bearerAuth(storage["access_token"]!!); setBody("""{"key":"ai_subscription_gate","enabled":true}""")
        }
        assertTrue(killSwitches.refresh())
        assertTrue(killSwitches.subscriptionGateEnabled.value)
    }
}
