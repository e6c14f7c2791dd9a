/*
 * Suspends until the download controller's refreshInstalled call completes.
 */
package com.seldaro.ai.ui.screens

import com.seldaro.ai.engine.ModelDownloadController

@Suppress("unused")
private suspend fun refreshInstalledModels(controller: ModelDownloadController) {
    controller.refreshInstalled()
}
