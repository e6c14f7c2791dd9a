package com.seldaro.ai.ui.screens.agent

import com.seldaro.ai.ui.setAppContent
import com.seldaro.ai.ui.signInByEmail
import com.seldaro.ai.ui.MemoryCredentials
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.seldaro.ai.commerce.CommerceAgentService
import com.seldaro.ai.ui.screens.StoreAgentScreen
import com.seldaro.ai.ui.startAppGraph
import io.ktor.client.HttpClient
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StoreAgentScreenTest {
    @get:Rule val rule = createComposeRule()

    @Test fun activateAgentProvisionsTheAgentAndMovesToThePreview() {
        val koin = startAppGraph()
        val creds = MemoryCredentials("access_token" to signInByEmail("owner@shop.io").token!!)
        // The rule's clock is held from the start and stepped a frame at a time in real time while the HTTP calls run.
        rule.mainClock.autoAdvance = false
        rule.setAppContent { StoreAgentScreen(CommerceAgentService(creds, koin.get<HttpClient>())) }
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
