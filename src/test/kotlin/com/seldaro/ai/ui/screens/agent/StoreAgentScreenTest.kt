package com.seldaro.ai.ui.screens.agent

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.seldaro.ai.commerce.CommerceAgentService
import com.seldaro.ai.platform.CredentialStorage
import com.seldaro.ai.ui.screens.StoreAgentScreen
import com.seldaro.ai.ui.startAppGraph
import com.seldaro.auth.features.otp.network.OtpNetwork
import com.seldaro.core.feature.otp.network.SendOtpEmailRequest
import com.seldaro.core.feature.otp.network.VerifyOtpEmailRequest
import io.ktor.client.HttpClient
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.backend.BackendServer

@RunWith(RobolectricTestRunner::class)
class StoreAgentScreenTest {
    @get:Rule val rule = createComposeRule()

    @Test fun activateAgentProvisionsTheAgentAndMovesToThePreview() {
        val koin = startAppGraph()
        val token = runBlocking {
            val otp = OtpNetwork.shared()
            otp.sendEmailOtpAsync(SendOtpEmailRequest(email = "owner@shop.io")).getOrThrow()
            otp.verifyEmailOtpAsync(VerifyOtpEmailRequest("owner@shop.io", BackendServer.lastOtp("owner@shop.io")!!)).getOrThrow().token!!
        }
        // Robolectric has no AndroidKeyStore for the app's CredentialStorage: the token sits where the sign-in gate puts it, in memory.
        val creds = object : CredentialStorage {
            val map = mutableMapOf("access_token" to token)
            override fun get(key: String) = map[key]
            override fun set(key: String, value: String?) { if (value == null) map.remove(key) else map[key] = value }
            override fun delete(key: String) { map.remove(key) }
        }
        // The rule's clock is held from the start and stepped a frame at a time in real time while the HTTP calls run.
        rule.mainClock.autoAdvance = false
        rule.setContent {
            CompositionLocalProvider(LocalContext provides RuntimeEnvironment.getApplication()) {
                StoreAgentScreen(CommerceAgentService(creds, koin.get<HttpClient>()))
            }
        }
        stepUntilShown("Activate agent")
        rule.onNodeWithText("Activate agent").performClick()
        stepUntilShown("Agent activated")
        rule.onNodeWithText("Agent activated").assertExists()
        rule.onNodeWithText("Looks good — continue").assertExists()
    }

    private fun stepUntilShown(text: String) {
        val deadline = System.currentTimeMillis() + 30_000
        while (rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50); rule.mainClock.advanceTimeByFrame()
        }
    }
}
