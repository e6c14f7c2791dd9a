/*
 * Snapshot of one file's byte progress within its hashing or uploading phase.
 */
package com.seldaro.ai.viewmodel

data class UploadProgress(
    val fileName: String,
    val phase: Phase,
    val bytesDone: Long,
    val bytesTotal: Long,
) {
    enum class Phase { HASHING, UPLOADING }
}
