package com.seldaro.ai.ui.screens.ops

import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createComposeRule
import com.seldaro.ai.admin.GatewayCatalogService
import com.seldaro.ai.platform.CredentialStorage
import com.seldaro.ai.ui.screens.GatewayCatalogScreen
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
import stubs.backend.BackendServer

@RunWith(RobolectricTestRunner::class)
class GatewayCatalogScreenTest {
    @get:Rule val rule = createComposeRule()

    @Test fun aSignedInAdminAddsAModelToTheCatalog() {
        val koin = startAppGraph()
        val otp = koin.get<OtpNetwork>()
        val email = "admin@example.com"
        val token = runBlocking {
            otp.sendEmailOtpAsync(SendOtpEmailRequest(email)).getOrThrow()
            otp.verifyEmailOtpAsync(VerifyOtpEmailRequest(email, BackendServer.lastOtp(email)!!)).getOrThrow().token!!
        }
        // Robolectric has no AndroidKeyStore for the app's CredentialStorage: the token sits where AuthGate puts it, in memory.
        val creds = object : CredentialStorage {
            val map = mutableMapOf("access_token" to token)
            override fun get(key: String) = map[key]
            override fun set(key: String, value: String?) { if (value == null) map.remove(key) else map[key] = value }
            override fun delete(key: String) { map.remove(key) }
        }
        val service = GatewayCatalogService(creds, koin.get<HttpClient>())
        rule.setAppContent { GatewayCatalogScreen(service) }
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Catalog is empty").fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodesWithText("Add model").onFirst().performClick()
        rule.onNodeWithText("Model ID").performTextInput("claude-x")
        rule.onNodeWithText("Display name").performTextInput("Claude X")
        rule.onNodeWithContentDescription("Open vendor picker").performClick()
        rule.onNodeWithText("anthropic").performClick()
        rule.onNodeWithText("Context window (tokens)").performTextInput("200000")
        rule.onNodeWithText("Create").performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Claude X").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("MODELS (1 TOTAL · 1 ENABLED)").assertIsDisplayed()
    }
}
