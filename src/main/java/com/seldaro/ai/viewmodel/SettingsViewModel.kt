package com.seldaro.ai.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.russhwolf.settings.Settings
import com.seldaro.ai.agent.AgentRunStore
import com.seldaro.ai.agent.LegacyCredentialBanner
import com.seldaro.ai.agent.McpClientCredentialStore
import com.seldaro.ai.ai.AIProviderRegistry
import com.seldaro.ai.ai.ValidationResult
import com.seldaro.ai.engine.AutoDownloadMode
import com.seldaro.ai.mcp.McpProtocolVersion
import com.seldaro.ai.platform.CredentialStorage
import io.ktor.client.HttpClient
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlin.time.Clock

/**
 * Settings screen state: provider API keys (stored under `<provider>_api_key`), the MCP bearer
 * credential, the MCP protocol version, agent-run retention and the local-model download mode.
 */
class SettingsViewModel(
    private val credentialStorage: CredentialStorage,
    private val settings: Settings,
    private val httpClient: HttpClient,
    private val providerRegistry: AIProviderRegistry,
) : ViewModel() {

    private val credentials = McpClientCredentialStore(credentialStorage, { Clock.System.now().toEpochMilliseconds() })

    private val _apiKeys = MutableStateFlow(PROVIDER_IDS.associateWith { credentialStorage["${it}_api_key"].orEmpty() })
    /** Provider id → the key typed (or stored) for it. */
    val apiKeys: StateFlow<Map<String, String>> = _apiKeys.asStateFlow()

    private val _keyStatus = MutableStateFlow<Map<String, ApiKeyStatus>>(emptyMap())
    val keyStatus: StateFlow<Map<String, ApiKeyStatus>> = _keyStatus.asStateFlow()

    private val _saveMessage = MutableStateFlow<String?>(null)
    val saveMessage: StateFlow<String?> = _saveMessage.asStateFlow()

    private val _mcpBearerToken = MutableStateFlow(credentialStorage.mcpBearerToken)
    val mcpBearerToken: StateFlow<String?> = _mcpBearerToken.asStateFlow()

    private val _legacyCredentialBanner = MutableStateFlow<LegacyCredentialBanner?>(null)
    val legacyCredentialBanner: StateFlow<LegacyCredentialBanner?> = _legacyCredentialBanner.asStateFlow()

    private val _sharedBearerRevoked = MutableStateFlow(false)
    val sharedBearerRevoked: StateFlow<Boolean> = _sharedBearerRevoked.asStateFlow()

    private val _mcpProtocolVersion =
        MutableStateFlow(McpProtocolVersion.fromPersisted(settings.getStringOrNull(KEY_MCP_PROTOCOL_VERSION)))
    val mcpProtocolVersion: StateFlow<McpProtocolVersion> = _mcpProtocolVersion.asStateFlow()

    private val _agentRunsRetention = MutableStateFlow(settings.getInt(AgentRunStore.SETTING_RETENTION, 500))
    val agentRunsRetention: StateFlow<Int> = _agentRunsRetention.asStateFlow()

    private val _autoDownloadMode =
        MutableStateFlow(AutoDownloadMode.fromPersisted(settings.getStringOrNull(AutoDownloadMode.PREF_KEY)))
    val autoDownloadMode: StateFlow<AutoDownloadMode> = _autoDownloadMode.asStateFlow()

    fun setApiKey(providerId: String, key: String) {
        _apiKeys.update { it + (providerId to key) }
        _keyStatus.update { it - providerId }
    }

    fun setOpenAiApiKey(key: String) = setApiKey("openai", key)
    fun setClaudeApiKey(key: String) = setApiKey("claude", key)
    fun setGeminiApiKey(key: String) = setApiKey("gemini", key)
    fun setDeepSeekApiKey(key: String) = setApiKey("deepseek", key)
    fun setGroqApiKey(key: String) = setApiKey("groq", key)
    fun setMistralApiKey(key: String) = setApiKey("mistral", key)

    /** Stores every typed key; a blank key removes the stored one. */
    fun saveApiKeys(message: String = "API keys saved") {
        _apiKeys.value.forEach { (id, key) ->
            if (key.isBlank()) credentialStorage.delete("${id}_api_key") else credentialStorage["${id}_api_key"] = key.trim()
        }
        _saveMessage.value = message
    }

    /** Checks the typed key with its provider and publishes the result in [keyStatus]. */
    fun validateKey(providerId: String) {
        val key = _apiKeys.value[providerId].orEmpty().trim()
        val provider = providerRegistry.providers.firstOrNull { it.identifier == providerId } ?: return
        _keyStatus.update { it + (providerId to ApiKeyStatus.CHECKING) }
        viewModelScope.launch {
            val status = when (runCatching { provider.validateApiKey(key) }.getOrNull()) {
                ValidationResult.Success -> ApiKeyStatus.VALID
                else -> ApiKeyStatus.INVALID
            }
            _keyStatus.update { it + (providerId to status) }
        }
    }

    fun refreshMcpCredentialState() {
        credentials.migrateLegacyToken()
        _mcpBearerToken.value = credentialStorage.mcpBearerToken
        _legacyCredentialBanner.value = credentials.legacyBanner()
        _sharedBearerRevoked.value = credentials.sharedBearerRevoked()
    }

    fun regenerateMcpToken() {
        credentials.rotateSharedToken()
        refreshMcpCredentialState()
    }

    fun revokeLegacyMcpCredential() {
        credentials.revokeLegacy()
        refreshMcpCredentialState()
    }

    fun setMcpProtocolVersion(version: McpProtocolVersion) {
        settings.putString(KEY_MCP_PROTOCOL_VERSION, version.name)
        _mcpProtocolVersion.value = version
    }

    fun setAgentRunsRetention(count: Int) {
        settings.putInt(AgentRunStore.SETTING_RETENTION, count)
        _agentRunsRetention.value = count
    }

    fun setAutoDownloadMode(mode: AutoDownloadMode) {
        settings.putString(AutoDownloadMode.PREF_KEY, mode.name)
        _autoDownloadMode.value = mode
    }

    companion object {
        /** Providers whose keys the settings screen edits, in display order. */
        val PROVIDER_IDS = listOf("openai", "claude", "gemini", "deepseek", "groq", "mistral")
        const val KEY_MCP_PROTOCOL_VERSION = "mcp_protocol_version"
    }
}
