package com.seldaro.ai.engine.registry

import com.seldaro.ai.engine.ModelLifecycleState

/** Single files are copied; directories are referenced unless the volume recommends copying. */
fun defaultImportMode(isDirectory: Boolean, volume: VolumeFlags): ImportMode = when {
    // A single file is always copied, whatever the volume flags say.
    !isDirectory -> ImportMode.COPY
    // A directory is copied only when the volume sets copyRecommended. Otherwise it is referenced
    // in place.
    volume.copyRecommended -> ImportMode.COPY
    else -> ImportMode.REFERENCE
}

/**
 * Bridge ingestion progress into the download-card state machine. Returns null for
 * steps that have no independent progress worth showing.
 */
fun ImportProgress.toLifecycleState(): ModelLifecycleState? = when (this) {
    is ImportProgress.Copying -> ModelLifecycleState.Downloading(
        if (bytesTotal > 0) (bytesDone.toFloat() / bytesTotal).coerceIn(0f, 1f) else 0f,
        bytesDone,
        bytesTotal,
        -1L, // unknown rate
    )
    is ImportProgress.Hashing -> ModelLifecycleState.Downloading(
        if (bytesTotal > 0) (bytesDone.toFloat() / bytesTotal).coerceIn(0f, 1f) else 0f,
        bytesDone,
        bytesTotal,
        -1L,
    )
    is ImportProgress.Registered -> null
    is ImportProgress.Inspecting -> null
    is ImportProgress.Promoting -> ModelLifecycleState.Verifying
    is ImportProgress.Done -> ModelLifecycleState.Installed
    is ImportProgress.Failed -> ModelLifecycleState.Failed(message)
}
