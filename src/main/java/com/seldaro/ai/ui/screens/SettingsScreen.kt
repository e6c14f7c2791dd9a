/*
 * Builds the settings page as one scrolling column of section composables grouped under labels.
 * View models and services come from Koin, while the Ollama provider, telemetry and local model
 * manager arrive as optional parameters. Platform capability flags and null parameters decide
 * whether a section or its unavailable card appears. The settings view model is shared by the
 * provider-key, MCP-auth and reset logic, and its save message is collected as state so the
 * confirmation text recomposes when it changes.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.russhwolf.settings.Settings
import com.seldaro.ai.ai.EmbeddingProviderRegistry
import com.seldaro.ai.ai.OllamaProvider
import com.seldaro.ai.engine.LocalModelManager
import com.seldaro.ai.knowledge.KnowledgeSyncService
import com.seldaro.ai.platform.Logger
import com.seldaro.ai.platform.PlatformCapabilities
import com.seldaro.ai.telemetry.Telemetry
import com.seldaro.ai.ui.components.PageHeader
import com.seldaro.ai.ui.components.SectionLabel
import com.seldaro.ai.ui.screens.settings.AboutSection
import com.seldaro.ai.ui.screens.settings.AgentSection
import com.seldaro.ai.ui.screens.settings.AuditLogSection
import com.seldaro.ai.ui.screens.settings.BillingHistorySection
import com.seldaro.ai.ui.screens.settings.DangerZoneSection
import com.seldaro.ai.ui.screens.settings.DomainPacksSection
import com.seldaro.ai.ui.screens.settings.HttpServerSection
import com.seldaro.ai.ui.screens.settings.LocalModelsSection
import com.seldaro.ai.ui.screens.settings.McpAuthSection
import com.seldaro.ai.ui.screens.settings.McpAuthUnavailableCard
import com.seldaro.ai.ui.screens.settings.OllamaInstallCard
import com.seldaro.ai.ui.screens.settings.OrgPolicySection
import com.seldaro.ai.ui.screens.settings.ProviderKeysSection
import com.seldaro.ai.ui.screens.settings.TeamKnowledgeSyncSection
import com.seldaro.ai.ui.screens.settings.SemanticEmbeddingsSection
import com.seldaro.ai.ui.screens.settings.TelemetrySection
import com.seldaro.ai.ui.screens.settings.AutoDownloadModeSection
import com.seldaro.ai.ui.screens.settings.SpecialistCoverageCard
import com.seldaro.ai.ui.screens.settings.OnDeviceModelsUnavailableCard
import com.seldaro.ai.ui.screens.settings.McpProtocolVersionSection
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ai.viewmodel.AppViewModel
import com.seldaro.ai.viewmodel.SettingsViewModel
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel

// ─── Settings Screen ────────────────────────────────────────────────────────

@Composable
fun SettingsScreen(
    modifier: Modifier = Modifier,
    ollamaProvider: OllamaProvider? = null,
    telemetry: Telemetry? = null,
    localModelManager: LocalModelManager? = null,
    onOpenNotices: () -> Unit = {},
) {
    // One SettingsViewModel instance backs ProviderKeysSection and McpAuthSection and is the
    // target of the reset callback, so all three act on the same state.
    val viewModel = koinViewModel<SettingsViewModel>()
    val capabilities: PlatformCapabilities = koinInject()
    val appViewModel = koinViewModel<AppViewModel>()
    // While saveMessage is null, no confirmation text is drawn under the provider keys.
    val saveMessage by viewModel.saveMessage.collectAsState()

    // Because verticalScroll comes before padding, the padding sits inside the scrolled content
    // and moves with it rather than framing a fixed viewport.
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(AiSpacing.xl),
        verticalArrangement = Arrangement.spacedBy(AiSpacing.xl),
    ) {
        PageHeader(
            title = "Settings",
            subtitle = "Providers, servers, on-device models, and privacy",
        )

        // ── Group 1: AI Providers ───────────────────────────────────────────
        SectionLabel("AI Providers")

        OllamaInstallCard()

        // The provider is passed through unchanged, including when it is null.
        ProviderKeysSection(viewModel, ollamaProvider)

        // An API-key save confirmation sits right under the provider-keys card it belongs to.
        saveMessage?.let { msg ->
            Text(
                msg,
                style = AiTheme.type.caption,
                color = AiTheme.colors.success.fg,
                modifier = Modifier.padding(horizontal = AiSpacing.xs),
            )
        }

        // ── Group 2: MCP & Server ───────────────────────────────────────────
        SectionLabel("MCP Authentication")
        // MCP auth needs a server; otherwise show the unavailable card.
        if (capabilities.hasMcpServer) {
            // This section shares the view model whose regenerateMcpToken the reset callback
            // calls.
            McpAuthSection(viewModel)
        } else {
            McpAuthUnavailableCard()
        }

        SectionLabel("HTTP Server")
        HttpServerSection()

        SectionLabel("Agent")
        AgentSection()
        SectionLabel("Domain Packs")
        DomainPacksSection()
        // These three sections have no labels of their own, so they appear under the "Domain
        // Packs" heading.
        OrgPolicySection()
        BillingHistorySection()
        AuditLogSection()

        // ── Group 3: Privacy & Data ─────────────────────────────────────────
        SectionLabel("Privacy & Telemetry")
        // With null telemetry the "Privacy & Telemetry" label still shows, followed directly by
        // the team sync section.
        telemetry?.let { TelemetrySection(it) }
        val knowledgeSync: KnowledgeSyncService = koinInject()
        TeamKnowledgeSyncSection(knowledgeSync)
        // Semantic embeddings settings are shown only where an embedding provider is supported.
        val embeddingRegistry: EmbeddingProviderRegistry = koinInject()
        // Unlike the MCP and on-device groups, no fallback card replaces this section when it is
        // unsupported.
        if (embeddingRegistry.supported) {
            SemanticEmbeddingsSection(
                registry = embeddingRegistry,
                settings = koinInject<Settings>(),
            )
        }

        // ── Group 4: On-Device Models ───────────────────────────────────────
        SectionLabel("On-Device Models")
        // A null manager and an unsupported one both lead to the unavailable card; the null check
        // smart-casts the parameter so isSupported can be read.
        if (localModelManager != null && localModelManager.isSupported) {
            LocalModelsSection(localModelManager)
            AutoDownloadModeSection()
            SpecialistCoverageCard()
        } else {
            OnDeviceModelsUnavailableCard()
        }

        // ── Group 5: Advanced ───────────────────────────────────────────────
        if (capabilities.hasMcpServer) {
            // The heading is inside the condition, so without an MCP server the whole Advanced
            // group, label included, is omitted.
            SectionLabel("Advanced")
            McpProtocolVersionSection()
        }

        // ── Group 6: About ──────────────────────────────────────────────────
        SectionLabel("About")
        AboutSection(onOpenNotices = onOpenNotices)

        // ── Group 7: Danger Zone ────────────────────────────────────────────
        SectionLabel("Danger Zone")
        // Cache the callbacks via remember so they aren't re-created on each recomposition.
        val onClearIndex = remember(appViewModel) {
            { appViewModel.clearIndex(); Logger.w("SettingsScreen", "User cleared search index") }
        }
        // Keyed on the settings view model only, so this lambda is rebuilt just when that instance
        // changes.
        val onResetAll = remember(viewModel) {
            {
                // Each provider key is cleared by setting it to an empty string before anything is
                // saved.
                viewModel.setOpenAiApiKey("")
                viewModel.setClaudeApiKey("")
                viewModel.setGeminiApiKey("")
                viewModel.setDeepSeekApiKey("")
                viewModel.setGroqApiKey("")
                viewModel.setMistralApiKey("")
                // A single save after all six setters persists the cleared keys together, with
                // "Settings reset" as the message.
                viewModel.saveApiKeys("Settings reset")
                // The MCP token is regenerated after the keys are saved, so a reset also replaces
                // the current token.
                viewModel.regenerateMcpToken()
                Logger.w("SettingsScreen", "User reset all settings")
            }
        }
        // Both callbacks are the remembered lambdas, so DangerZoneSection receives the same
        // instances across recompositions until their keys change.
        DangerZoneSection(onClearIndex = onClearIndex, onResetSettings = onResetAll)
    }
}
