package com.seldaro.ai.ui.screens.training

import com.seldaro.ai.engine.registry.LocalModelRecord
import com.seldaro.ai.platform.FileSystem
import com.seldaro.ai.training.ImportMode
import com.seldaro.ai.training.JobFailure
import com.seldaro.ai.training.ModelImportRequest
import com.seldaro.ai.training.TrainingController
import kotlinx.coroutines.CoroutineScope

/** Let the user pick a model's file or folder again and re-register the record from it. */
internal suspend fun locateModel(
    record: LocalModelRecord,
    fs: FileSystem,
    controller: TrainingController,
    scope: CoroutineScope,
    setBusy: (String?) -> Unit,
    setFailure: (JobFailure?) -> Unit,
    setNotice: (String?) -> Unit,
) {
    // Only the safetensors-dir format is picked as a folder; every other format is picked as a
    // single gguf file.
    val directory = record.format.wire == "safetensors-dir"
    val selected = if (directory) {
        fs.pickDirectory("Locate ${record.displayName}")
    } else {
        fs.pickFile("Locate ${record.displayName}", listOf("gguf"))
    }
    // A cancelled picker gives null, so nothing is imported and no state changes.
    if (selected == null) return
    // Reference mode; the content hash decides whether the picked file is the same model.
    runBusyJob(scope, null, setBusy, setFailure, setNotice, "locate:${record.id}") {
        // replaceExisting is set because the record being located is already registered.
        val accepted = controller.importModel(
            ModelImportRequest(selected, ImportMode.REFERENCE, record.displayName, replaceExisting = true)
        )
        "Re-registering from $selected (job ${accepted.jobId}); the content hash decides whether it is the same model."
    }
}
