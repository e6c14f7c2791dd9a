package com.seldaro.ai.engine

import com.seldaro.ai.platform.Logger
import java.io.File
import kotlinx.coroutines.CoroutineScope

/**
 * Stamp `version.json`. Writes to a `.tmp` first, then renames it into
 * place. A failure is logged and returned as a failed [Result] rather
 * than thrown.
 */
internal suspend fun CoroutineScope.writeVersionFile(
    request: ModelInstallRequest,
    sha256: String,
    destDir: File,
    weightFileName: String,
    manager: AndroidLocalModelManager,
): Result<Unit> {
    // version is the first 12 hex characters of the SHA-256. sizeBytes is read from disk,
    // and File.length() gives 0 if the weight file does not exist.
    val info = AndroidVersionInfo(
        id = request.modelId,
        version = sha256.take(12),
        sizeBytes = File(destDir, weightFileName).length(),
        sha256 = sha256,
        displayName = request.displayName,
        task = request.task.name,
        sourceId = request.sourceId,
        sourceUrl = request.sourceUrl,
        license = request.license.name,
        licenseSource = request.licenseSource.name,
        quantization = request.quantization,
        integrity = request.integrityPolicy.name,
        licenseAcceptedAtEpochMs = request.licenseAcceptedAtEpochMs,
        weightFile = weightFileName,
    )
    // The full JSON is written under a temp name first, so version.json is only swapped in after
    // the write has finished.
    val versionFile = File(destDir, "version.json.tmp")
    return runCatching {
        versionFile.writeText(manager.json.encodeToString(AndroidVersionInfo.serializer(), info))
        val finalFile = File(destDir, "version.json")
        // renameTo can fail when the target already exists on some platforms, so the old file is
        // removed first.
        finalFile.delete()
        if (!versionFile.renameTo(finalFile)) {
            // Rename failed; fall back to copy + delete.
            versionFile.copyTo(finalFile, overwrite = true)
            versionFile.delete()
        }
    }.onFailure {
        // The failure is logged here; callers get it only as the failed Result.
        Logger.e("AndroidLocalModelManager", "Could not stamp version.json for ${request.modelId}", it)
    }
}
