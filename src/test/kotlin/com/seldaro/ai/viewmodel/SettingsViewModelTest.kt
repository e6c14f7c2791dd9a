/*
 * Tests SettingsViewModel with credential storage on Robolectric's application, an in-memory
 * PropertiesSettings and a provider registry with no providers. One test saves API keys and
 * preferences, then reads the preferences through a second view model built on the same storage
 * and settings. The other regenerates and then revokes the shared MCP bearer token.
 */
package com.seldaro.ai.viewmodel

import com.russhwolf.settings.PropertiesSettings
import com.seldaro.ai.ai.AIProvider
import com.seldaro.ai.ai.AIProviderRegistry
import com.seldaro.ai.engine.AutoDownloadMode
import com.seldaro.ai.platform.AndroidCredentialStorage
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Properties

@RunWith(RobolectricTestRunner::class)
class SettingsViewModelTest {
    /**
     * lazy builds the storage on first use inside a test, not when the class is constructed.
     */
    private val storage by lazy { AndroidCredentialStorage(RuntimeEnvironment.getApplication()) }
    /**
     * A registry with no current provider and no providers, whose switchProvider always returns
     * false.
     */
    private val registry = object : AIProviderRegistry {
        override val currentProvider: StateFlow<AIProvider?> = MutableStateFlow(null)
        override val providers: List<AIProvider> = emptyList()
        override fun switchProvider(identifier: String): Boolean = false
    }
    private val settings = PropertiesSettings(Properties())
    /**
     * Each call builds a new view model on the same storage and settings, so a later one sees what
     * an earlier one saved.
     */
    private fun vm() = SettingsViewModel(storage, settings, HttpClient(CIO), registry)

    @Test
    fun savesKeysAndPreferences() {
        // A stored Groq key that the blank entry below is expected to remove.
        storage.set("groq_api_key", "old")
        val vm = vm()
        vm.setOpenAiApiKey(" sk-1 ")
        vm.setGroqApiKey("")
        // The asserts below require saving to trim the OpenAI key and to delete the Groq entry
        // because its field is blank.
        vm.saveApiKeys("Saved")
        assertEquals("sk-1", storage.get("openai_api_key"))
        assertNull(storage.get("groq_api_key"))
        assertEquals("Saved", vm.saveMessage.value)

        // No save call follows these setters, so a new view model reading 20 and ON_DEMAND shows
        // they persist at once.
        vm.setAgentRunsRetention(20)
        vm.setAutoDownloadMode(AutoDownloadMode.ON_DEMAND)
        val again = vm()
        assertEquals(20, again.agentRunsRetention.value)
        assertEquals(AutoDownloadMode.ON_DEMAND, again.autoDownloadMode.value)
    }

    @Test
    fun rotatesAndRevokesTheSharedMcpToken() {
        val vm = vm()
        // The exposed token and the stored mcp_bearer_token entry must hold the same new value.
        vm.regenerateMcpToken()
        val token = vm.mcpBearerToken.value
        assertNotNull(token)
        assertEquals(token, storage.get("mcp_bearer_token"))
        assertNotNull(vm.legacyCredentialBanner.value)

        // Revoking must clear the token and the banner and mark the shared bearer as revoked.
        vm.revokeLegacyMcpCredential()
        assertNull(vm.mcpBearerToken.value)
        assertNull(vm.legacyCredentialBanner.value)
        assertTrue(vm.sharedBearerRevoked.value)
    }
}
