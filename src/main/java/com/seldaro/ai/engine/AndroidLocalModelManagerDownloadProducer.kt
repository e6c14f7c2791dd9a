/*
 * Looks up a model id in the bundled catalog and runs the install, reporting every outcome as
 * ModelDownloadState values sent on the producer's channel. An unknown id, or an entry whose
 * install request cannot be built, ends the flow with one Unsupported error; otherwise every state
 * from installInto is forwarded unchanged.
 */
package com.seldaro.ai.engine

import com.seldaro.ai.ai.LocalModelCatalog
import kotlinx.coroutines.channels.ProducerScope

/** The body of [AndroidLocalModelManager.download]. */
internal suspend fun AndroidLocalModelManager.produceDownload(
    scope: ProducerScope<ModelDownloadState>,
    modelId: String,
) {
    val entry = LocalModelCatalog.all.firstOrNull { it.id == modelId }
    if (entry == null) {
        scope.send(
            ModelDownloadState.Error(
                message =
                    "Unknown model '$modelId'. Check the bundled catalog or update Seldaro AI.",
                cause = DownloadFailure.Unsupported,
            )
        )
        return
    }
    val request =
        runCatching { entry.toInstallRequest() }
            .getOrElse {
                scope.send(
                    ModelDownloadState.Error(
                        message = it.message ?: "Catalog entry '$modelId' is not installable.",
                        cause = DownloadFailure.Unsupported,
                    )
                )
                // Because getOrElse is inline, this return leaves produceDownload itself, so
                // installInto is never reached.
                return
            }
    installInto(request) { scope.send(it) }
}
