package com.seldaro.ai.ui.screens.settings

import com.seldaro.ai.ai.OllamaInstallation

import kotlinx.coroutines.delay

internal suspend fun OllamaInstallCardStartDaemon(installation: OllamaInstallation) {
    installation.startDaemon()
    // Give it a moment to come up.
    delay(2000)
    // Refreshing before the fixed two-second wait could miss the daemon.
    installation.refresh()
}
