/*
 * Walks a signed-in admin through the gateway catalog. Starting from an empty catalog, the test
 * fills in the add-model form and creates the model, then checks that the header counts one
 * enabled model. It then disables the model through a confirm dialog and waits for the enabled
 * count to drop to zero. The service is built from the credentials of a signInAppServices session
 * and the graph's HttpClient.
 */
package com.seldaro.ai.ui.screens.ops

import com.seldaro.ai.ui.setAppContent
import com.seldaro.ai.ui.signInAppServices
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createComposeRule
import com.seldaro.ai.admin.GatewayCatalogService
import com.seldaro.ai.ui.screens.GatewayCatalogScreen
import com.seldaro.ai.ui.startAppGraph
import io.ktor.client.HttpClient
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GatewayCatalogScreenTest {
    @get:Rule val rule = createComposeRule()

    @Test fun aSignedInAdminAddsAModelToTheCatalogAndDisablesIt() {
        val koin = startAppGraph()
        val service = GatewayCatalogService(signInAppServices(koin, "admin@example.com").credentials, koin.get<HttpClient>())
        rule.setAppContent { GatewayCatalogScreen(service) }
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Catalog is empty").fetchSemanticsNodes().isNotEmpty() }
        // More than one node may read Add model, so the first one is clicked.
        rule.onAllNodesWithText("Add model").onFirst().performClick()
        rule.onNodeWithText("Model ID").performTextInput("claude-x")
        rule.onNodeWithText("Display name").performTextInput("Claude X")
        rule.onNodeWithContentDescription("Open vendor picker").performClick()
        rule.onNodeWithText("anthropic").performClick()
        // The context window is typed as plain digits, 200000.
        rule.onNodeWithText("Context window (tokens)").performTextInput("200000")
        rule.onNodeWithText("Create").performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Claude X").fetchSemanticsNodes().isNotEmpty() }
        // The header reads MODELS (total · enabled), which is 1 and 1 right after the create.
        rule.onNodeWithText("MODELS (1 TOTAL · 1 ENABLED)").assertIsDisplayed()
        rule.onNodeWithText("Disable").performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Disable model?").fetchSemanticsNodes().isNotEmpty() }
        // Once the dialog is open, two nodes read Disable: the row button and the dialog's button.
        // The last one is clicked to confirm.
        rule.onAllNodesWithText("Disable").onLast().performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithText("MODELS (1 TOTAL · 0 ENABLED)").fetchSemanticsNodes().isNotEmpty() }
    }
}
