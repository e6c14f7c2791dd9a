/*
 * Checks in the app shell that a provider key typed into Settings and saved lands in the graph's
 * CredentialStorage under openai_api_key.
 */
package com.seldaro.ai.ui.shell

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performTextInput
import com.seldaro.ai.platform.CredentialStorage
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Settings stores a provider API key typed into its row. */
@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    @get:Rule val rule = createComposeRule()

    @Test fun savesAProviderKey() {
        val koin = startShellGraph()
        signedInUserWithWorkspace()
        rule.setApp()
        rule.openFromSidebar("Settings")
        rule.waitForText("Provider API keys")
        // Takes the first field whose text reads sk-…; the confirmation awaited below expects it
        // to be the OpenAI row.
        rule.onAllNodesWithText("sk-…").onFirst().performTextInput("sk-test-123")
        rule.click("Save")
        rule.waitForText("OpenAI key saved")
        // Reads the key back through the graph's credential storage, not through the screen.
        assertEquals("sk-test-123", koin.get<CredentialStorage>()["openai_api_key"])
    }
}
