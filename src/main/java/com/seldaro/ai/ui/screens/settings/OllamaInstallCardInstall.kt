/*
 * Suspends while the given installation runs its install step.
 */
package com.seldaro.ai.ui.screens.settings

import com.seldaro.ai.ai.OllamaInstallation

private suspend fun OllamaInstallCardInstall(installation: OllamaInstallation) { installation.install() }
