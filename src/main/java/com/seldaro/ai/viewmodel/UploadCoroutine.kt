/*
 * Uploads a local file as a dataset through the host's controller and mirrors progress into the
 * view model's state. When chunked reads are unavailable, the whole file is read into memory,
 * hashed and sent as a single chunk. Otherwise the chunk flow is collected twice: first through
 * UploadHashCollector to build the SHA-256 and report hashing progress, then inside putDataset
 * with UploadSentCounter counting bytes sent, so the flow must be collectable more than once. On
 * success, progress is cleared, a notice is posted, the train reference is pointed at the new
 * dataset id and datasets are reloaded. Other failures clear progress and record the error.
 */
package com.seldaro.ai.viewmodel

import com.seldaro.ai.platform.FileSystem
import com.seldaro.ai.training.DatasetInfo
import java.util.concurrent.CancellationException
import kotlin.collections.listOf
import kotlinx.coroutines.flow.onEach
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.kotlincrypto.hash.sha2.SHA256
import kotlinx.coroutines.flow.update

class UploadCoroutine(
    private val fs: FileSystem,
    private val path: String,
    private val model: TrainingWizardViewModel,
    private val host: TrainingHost,
    private val name: String,
) {
    suspend fun run() {
        try {
            // Pre-flight: ask the fs adapter for the file size so
            // the progress bar has a denominator before any byte
            // arrives.
            val length = fs.fileSize(path)
            // A null result selects the in-memory path below.
            val chunks = fs.readFileChunks(path)

            // Without chunked reads, fall back to a single
            // in-memory read of the whole file.
            val info: DatasetInfo = if (chunks == null) {
                val bytes = fs.readFileBytes(path)
                    ?: error("Could not read $path.")
                // Nothing updates bytesDone on this path, so the bar stays at 0 of the file size
                // until the upload ends and progress is cleared.
                model._state.update {
                    it.copy(upload = UploadProgress(
                        fileName = name,
                        phase = UploadProgress.Phase.UPLOADING,
                        bytesDone = 0,
                        bytesTotal = bytes.size.toLong(),
                    ))
                }
                val controller = model.controllerFor(host)
                controller.putDataset(
                    sourceName = name,
                    chunks = kotlinx.coroutines.flow.flowOf(bytes),
                    sha256 = TrainingWizardViewModel.sha256Of(listOf(bytes)),
                    totalSize = bytes.size.toLong(),
                )
            } else {
                // Two passes: hash the stream first, then upload it
                // again together with the digest.
                val digest = SHA256()
                // A mutable box lets the collector keep one running total across emits.
                val hashed = kotlin.jvm.internal.Ref.LongRef()
                // Suspends until the whole stream is hashed; with chunks of 4096, 4096 and 100
                // bytes and a pre-flight length of 8292, progress reads 4096, 8192, then 8292 of
                // 8292.
                chunks.collect(UploadHashCollector(digest, hashed, model, name, length))
                // The digest is finished before uploading because putDataset takes the hash up
                // front.
                val sha = TrainingWizardViewModel.toHex(digest.digest())
                // A fresh counter makes upload progress restart at zero after hashing.
                val sent = kotlin.jvm.internal.Ref.LongRef()

                val controller = model.controllerFor(host)
                controller.putDataset(
                    sourceName = name,
                    chunks = chunks.onEach(UploadSentCounter(sent, model, name, length)),
                    sha256 = sha,
                    totalSize = length,
                )
            }
            model._state.update {
                it.copy(
                    upload = null,
                    notice = "Uploaded ${info.sourceName.ifBlank { name }} " +
                        "as ${info.id}.",
                )
            }
            // point the train block at the freshly-uploaded dataset.
            model.dispatch(WizardAction.SetTrainRef(
                JsonObject(mapOf(
                    "source" to JsonPrimitive("dataset"),
                    "id" to JsonPrimitive(info.id),
                ))
            ))
            model.loadDatasets()
        } catch (e: CancellationException) {
            // Rethrown without touching state, so a cancelled upload leaves its last progress in
            // place.
            throw e
        } catch (e: Exception) {
            // Any other failure, including the error() for an unreadable file, clears progress and
            // stores the converted failure.
            model._state.update {
                it.copy(
                    upload = null,
                    error = e.failureOf(),
                )
            }
        }
    }
}
