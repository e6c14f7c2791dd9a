package com.seldaro.ai.ui.shell

import com.seldaro.ai.ui.MemoryCredentials
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performTextInput
import com.seldaro.ai.platform.CredentialStorage
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.loadKoinModules
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner

/** Settings stores a provider API key typed into its row. */
@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    @get:Rule val rule = createComposeRule()

    private val storage = MemoryCredentials()

    @Test fun savesAProviderKey() {
        startShellGraph()
        signedInUserWithWorkspace()
        loadKoinModules(module { single<CredentialStorage> { storage } })
        rule.setApp()
        rule.openFromSidebar("Settings")
        rule.waitForText("Provider API keys")
        rule.onAllNodesWithText("sk-…").onFirst().performTextInput("sk-test-123")
        rule.click("Save")
        rule.waitForText("OpenAI key saved")
        assertEquals("sk-test-123", storage.map["openai_api_key"])
    }
}
