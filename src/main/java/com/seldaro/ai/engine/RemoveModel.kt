package com.seldaro.ai.engine

import com.seldaro.ai.platform.Logger
import java.io.File
import kotlinx.coroutines.CoroutineScope

/**
 * Remove the on-disk directory for [modelId]. Invalid ids are ignored and
 * delete failures are logged.
 */
internal suspend fun CoroutineScope.removeModel(
    manager: AndroidLocalModelManager,
    modelId: String,
) {
    // Invalid ids return without touching disk.
    if (!ModelInstallId.isValid(modelId)) return
    // deleteRecursively reports partial failure as false without throwing, so a false result is
    // raised as an error and logged too.
    runCatching { check(File(manager.modelDirectory, modelId).deleteRecursively()) { "Some files could not be deleted" } }
        .onFailure { Logger.w("AndroidLocalModelManager", "Could not delete model '$modelId'", it) }
}
