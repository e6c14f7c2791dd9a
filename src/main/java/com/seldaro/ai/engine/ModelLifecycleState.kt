/*
 * Tracks one model's progress as a closed set of states: idle, downloading, verifying, installed,
 * or failed with a reason.
 */
package com.seldaro.ai.engine

/**
 * Per-model lifecycle.
 */
sealed class ModelLifecycleState {
    data object Idle : ModelLifecycleState()
    /**
     * Carries byte counts and an estimated time in seconds next to the progress value.
     */
    data class Downloading(
        val progress: Float,
        val downloadedBytes: Long,
        val totalBytes: Long,
        val etaSec: Long
    ) : ModelLifecycleState()
    data object Verifying : ModelLifecycleState()
    data object Installed : ModelLifecycleState()
    data class Failed(val reason: String) : ModelLifecycleState()
}
