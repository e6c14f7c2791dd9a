package com.seldaro.ai.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import com.seldaro.ai.ai.OllamaProvider
import com.seldaro.ai.engine.LocalModelManager
import com.seldaro.ai.engine.ModelDownloadController
import com.seldaro.ai.ui.components.PageHeader
import com.seldaro.ai.ui.screens.settings.AutoDownloadModeSection
import com.seldaro.ai.ui.screens.settings.LocalModelsSection
import com.seldaro.ai.ui.screens.settings.OllamaProviderBlock
import com.seldaro.ai.ui.screens.settings.OnDeviceModelsUnavailableCard
import com.seldaro.ai.ui.theme.AiSpacing
import org.koin.compose.koinInject

/** The curated model library: on-device models (download/remove), the download mode and Ollama's models. */
@Composable
fun ModelLibraryScreen(modifier: Modifier = Modifier) {
    val manager = koinInject<LocalModelManager>()
    val controller = koinInject<ModelDownloadController>()
    val ollama = koinInject<OllamaProvider>()
    LaunchedEffect(controller) { controller.refreshInstalled() }
    Column(
        modifier = modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(AiSpacing.xl),
        verticalArrangement = Arrangement.spacedBy(AiSpacing.lg),
    ) {
        PageHeader(title = "Models", subtitle = "On-device and Ollama models")
        if (manager.isSupported) {
            LocalModelsSection(manager)
            AutoDownloadModeSection()
        } else {
            OnDeviceModelsUnavailableCard()
        }
        OllamaProviderBlock(ollama)
    }
}
