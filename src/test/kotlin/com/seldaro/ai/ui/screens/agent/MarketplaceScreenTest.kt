/*
 * Checks that an agent published on the backend is listed in the marketplace and can be installed.
 * The agent registry first loads user agents from a folder under the home directory. Next, a
 * template marked approved is written into the stub backend's Db while holding its lock. The
 * marketplace screen is then composed with LocalIsAuthenticated set to true. The test waits for
 * the listing by its display name, taps Install and waits for the Installed label.
 */
package com.seldaro.ai.ui.screens.agent

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.seldaro.ai.LocalIsAuthenticated
import com.seldaro.ai.agent.AgentRegistry
import com.seldaro.ai.platform.FileSystem
import com.seldaro.ai.platform.userHomeDirectory
import kotlinx.coroutines.runBlocking
import com.seldaro.ai.marketplace.MarketplaceService
import com.seldaro.ai.ui.screens.MarketplaceScreen
import com.seldaro.ai.ui.startAppGraph
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.Db
import stubs.backend.create
import stubs.backend.j

@RunWith(RobolectricTestRunner::class)
class MarketplaceScreenTest {
    @get:Rule val rule = createComposeRule()

    @Test fun listsAPublishedAgentAndInstallsIt() {
        val koin = startAppGraph()
        // As MainActivity's startup does: user agents load from <home>/.seldaro/agents.
        runBlocking { koin.get<AgentRegistry>().loadUserAgents("${userHomeDirectory()}/.seldaro/agents", koin.get<FileSystem>()) }
        // Db is the stub backend's shared store, so the write is made while holding its monitor.
        synchronized(Db) {
            create("/api/compute/templates", j("name" to "Security auditor", "kind" to "agent", "category" to "agent",
                "marketplaceStatus" to "APPROVED", "reviewStatus" to "approved",
                "payloadJson" to """{"id":"sec-audit","displayName":"Security auditor","systemPrompt":"Audit the code."}"""))
        }
        rule.setContent {
            // Providing true to LocalIsAuthenticated makes everything composed inside see a
            // signed-in user.
            CompositionLocalProvider(LocalIsAuthenticated provides true) { MarketplaceScreen(koin.get<MarketplaceService>()) }
        }
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Security auditor").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Install").performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Installed").fetchSemanticsNodes().isNotEmpty() }
    }
}
