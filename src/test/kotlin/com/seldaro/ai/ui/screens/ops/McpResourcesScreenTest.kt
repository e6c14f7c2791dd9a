/*
 * Tests the MCP resources screen and the resource provider behind it. Two tests open the Project
 * Stats resource and wait for its JSON details. One of those pins the width to 600 dp to check
 * that the resource list stays visible while a resource is open. The third test skips the UI,
 * seeds a project and reads the Project Code Outline resource straight from the provider.
 */
package com.seldaro.ai.ui.screens.ops

import com.seldaro.ai.ui.setAppContent
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createComposeRule
import com.seldaro.ai.mcp.McpMetrics
import com.seldaro.ai.mcp.ToolDispatcher
import com.seldaro.ai.ui.startAppGraph
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import com.seldaro.ai.mcp.McpResourceProvider
import com.seldaro.ai.ui.screens.McpResourcesScreen
import androidx.compose.foundation.layout.width
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@RunWith(RobolectricTestRunner::class)
class McpResourcesScreenTest {
    @get:Rule val rule = createComposeRule()

    @Test fun listsTheResourcesAndReadsOne() {
        val provider = startAppGraph().get<McpResourceProvider>()
        rule.setAppContent { McpResourcesScreen(resourceProvider = provider) }
        // The resource list is polled because the click below needs Project Stats to be present.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Project Stats").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Project Stats").performClick()
        // The MIME line shows once the resource's content has been read; Project Stats is JSON.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("MIME: application/json").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("URI:", substring = true).assertIsDisplayed()
    }

    @Test fun theResourceListStaysInViewWhileAResourceIsOpenOnANarrowScreen() {
        val provider = startAppGraph().get<McpResourceProvider>()
        // Modifier.width(600.dp) gives the screen the narrow width this test is about.
        rule.setAppContent { McpResourcesScreen(resourceProvider = provider, modifier = Modifier.width(600.dp)) }
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Project Stats").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Project Stats").performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithText("MIME: application/json").fetchSemanticsNodes().isNotEmpty() }
        // The open resource's card stays visible in the list below its content panel.
        rule.onAllNodesWithText("Project Stats").assertCountEquals(2).apply { get(0).assertIsDisplayed(); get(1).assertIsDisplayed() }
    }

    /**
     * runBlocking wraps the whole body, so the provider's suspend calls can be made directly.
     */
    @Test fun theOutlineGroupsFilesByTheirTopFolder() = runBlocking {
        val koin = startAppGraph()
        // The outline needs indexed files, so the project is seeded before the provider is read.
        com.seldaro.ai.ui.screens.code.seedIndex(koin, "outl")
        val provider = koin.get<McpResourceProvider>()
        // single fails if no resource, or more than one, carries that name. Each !! fails the test
        // if the read or its text is null.
        val outline = provider.readResource(provider.listResources().single { it.name == "Project Code Outline" }.uri)!!.text!!
        // Expects a ### heading for the top folder src and, below it, a #### line for the file
        // path relative to that folder, outl/Base.kt. The outline is passed as the message so it
        // is printed on failure.
        assertTrue(outline, outline.lines().containsAll(listOf("### src", "#### outl/Base.kt")))
    }
}
