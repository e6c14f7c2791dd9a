package com.seldaro.ai.viewmodel

import kotlinx.coroutines.flow.update

/**
 * Counter wrapper that bumps the bytes-sent count for each chunk
 * handed to the upload and publishes the uploading progress.
 */
internal class UploadSentCounter(
    private val sent: kotlin.jvm.internal.Ref.LongRef,
    private val model: TrainingWizardViewModel,
    private val name: String,
    private val length: Long,
) : suspend (ByteArray) -> Unit {
    override suspend fun invoke(value: ByteArray) {
        // onEach runs this before the chunk goes downstream, so a chunk is counted once it is
        // handed over, not once it is delivered.
        sent.element += value.size.toLong()
        model._state.update {
            it.copy(upload = UploadProgress(
                fileName = name,
                phase = UploadProgress.Phase.UPLOADING,
                bytesDone = sent.element,
                bytesTotal = length,
            ))
        }
    }
}
