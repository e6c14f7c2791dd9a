package com.seldaro.ai.viewmodel

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import org.kotlincrypto.hash.sha2.SHA256

/**
 * Collects the source-file stream while it folds each chunk into the
 * running SHA-256 digest and publishes the hashing progress. Used by
 * [TrainingWizardViewModel.upload].
 */
internal class UploadHashCollector(
    private val digest: SHA256,
    private val hashed: kotlin.jvm.internal.Ref.LongRef,
    private val model: TrainingWizardViewModel,
    private val name: String,
    private val length: Long,
) : FlowCollector<ByteArray> {
    /**
     * Digest and counter are owned by the caller, which reads the final hash and total after
     * collection ends; chunks must be folded in stream order.
     */
    override suspend fun emit(value: ByteArray) {
        digest.update(value)
        // The count covers bytes actually digested, while the total stays the size read before
        // streaming.
        hashed.element += value.size.toLong()
        model._state.update {
            it.copy(upload = UploadProgress(
                fileName = name,
                phase = UploadProgress.Phase.HASHING,
                bytesDone = hashed.element,
                bytesTotal = length,
            ))
        }
    }
}
