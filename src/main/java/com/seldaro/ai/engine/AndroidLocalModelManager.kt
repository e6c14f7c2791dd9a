package com.seldaro.ai.engine

import com.seldaro.ai.ai.LocalModelCatalog
import com.seldaro.ai.ai.ModelLicense
import com.seldaro.ai.ai.ModelTask
import com.seldaro.ai.platform.Logger
import com.seldaro.ai.platform.freeDiskSpaceBytes
import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.isSuccess
import io.ktor.utils.io.jvm.javaio.toInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/**
 * On-device GGUF store: `<modelDirectory>/<id>/model.gguf` plus `version.json`.
 *
 * Every download is streamed to a `.part` file, SHA-256 verified against the
 * catalog-pinned digest, GGUF-magic sanity checked, and only then promoted —
 * with the version record written *last*, so a crash mid-install can never
 * leave a half-model that [installedModels] reports as runnable.
 */
internal class AndroidLocalModelManager(
    private val httpClient: HttpClient,
    internal val modelDirectory: String,
    private val huggingFaceToken: () -> String,
) : LocalModelManager {

    /**
     * Unknown keys are ignored, so version.json records carrying extra fields still decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    override val isSupported: Boolean = true

    // Android runs local weights through llama.cpp only: GGUF. ONNX / SafeTensors
    // are refused structurally by installInto's format gate, not advertised here.
    override val supportedWeightFormats: Set<WeightFormat> = setOf(WeightFormat.GGUF)

    override suspend fun availableModels(): List<ModelEntry> =
        LocalModelCatalog.all.map { it.toModelEntry() }

    override suspend fun installedModels(): List<LocalModelInfo> {
        val installed = withContext(Dispatchers.IO) { scanInstalled() }
        val pinnedSha = LocalModelCatalog.all.associate { it.id to it.sha256 }
        return reconcileInstalls(installed, pinnedSha)
    }

    override fun download(modelId: String): Flow<ModelDownloadState> = channelFlow {
        produceDownload(this, modelId)
    }

    /**
     * channelFlow is used rather than flow because fetchAndVerify calls emit from inside
     * withContext(Dispatchers.IO); a plain flow builder rejects emission from a different context,
     * while send on a channel allows it.
     */
    override fun install(request: ModelInstallRequest): Flow<ModelDownloadState> = channelFlow {
        installInto(request) { send(it) }
    }

    override suspend fun remove(modelId: String) {
        withContext(Dispatchers.IO) {
            removeModel(this@AndroidLocalModelManager, modelId)
        }
    }

    /**
     * Refusals use Unsupported so callers can tell a request Android cannot run from a network or
     * integrity failure.
     */
    private fun refusal(message: String) =
        ModelDownloadState.Error(message, DownloadFailure.Unsupported)

    /**
     * Downloads [request] into place. Every download is SHA-256 verified
     * against the pinned digest and GGUF-magic sanity checked before it is
     * promoted, and `version.json` is written last — so a crash mid-install
     * can never leave a half-model that [installedModels] would report as
     * runnable.
     *
     * Refuses anything Android cannot run, as [DownloadFailure.Unsupported]
     * with a concrete reason rather than a generic failure: non-GGUF weights,
     * and requests carrying sibling probes (the Android installer fetches a
     * single file, so an install would silently drop a requirement the
     * catalog declared).
     */
    internal suspend fun installInto(
        request: ModelInstallRequest,
        emit: suspend (ModelDownloadState) -> Unit,
    ) {
        // Checking is emitted before validation, so even a refused request shows that state first.
        emit(ModelDownloadState.Checking)

        // The model id becomes a directory name under modelDirectory, so it is validated before
        // any path is built from it.
        if (!ModelInstallId.isValid(request.modelId)) {
            emit(refusal("Unsafe model id '${request.modelId}'."))
            return
        }
        if (request.format != WeightFormat.GGUF) {
            // llama.cpp is the only local runtime on Android.
            emit(refusal("Android runs GGUF weights only (llama.cpp); '${request.modelId}' is ${request.format.extension}."))
            return
        }
        if (request.siblingProbes.isNotEmpty()) {
            // The Android downloader fetches one file per mirror and cannot
            // honour probe directories. Saying so beats downloading a GGUF
            // that needs auxiliary files the installer will not fetch.
            emit(
                refusal(
                    "'${request.modelId}' needs auxiliary files " +
                        "(${request.siblingProbes.joinToString()}), which the Android installer does not fetch.",
                ),
            )
            return
        }
        // Integrity first: a missing pin, or a malformed digest that no
        // comparison can ever match, is refused before anything is downloaded.
        val expectedSha = request.sha256?.lowercase()
        if (expectedSha == null || !isSha256(expectedSha)) {
            emit(refusal("'${request.modelId}' has no pinned SHA-256; refusing to install unverified weights."))
            return
        }
        if (request.urls.isEmpty()) {
            emit(refusal("'${request.modelId}' declares no download URL."))
            return
        }

        val modelDirFile = File(modelDirectory)
        val destDir = File(modelDirFile, request.modelId)
        // mkdirs returns false when the directory already exists, so isDirectory is checked first.
        if (!withContext(Dispatchers.IO) { destDir.isDirectory || destDir.mkdirs() }) {
            emit(
                ModelDownloadState.Error(
                    "Could not create the model directory at ${destDir.absolutePath}.",
                    DownloadFailure.Transport,
                ),
            )
            return
        }
        // An install already pinned to the same digest returns Ready without touching the network.
        if (isInstalled(request.modelId, expectedSha)) {
            emit(ModelDownloadState.Ready)
            return
        }
        if (request.sizeBytes > 0L) {
            val freeBytes = freeDiskSpaceBytes(destDir.absolutePath)
            // A 10% margin over the declared size: 2,000,000,000 bytes requires 2,200,000,000
            // free, reported as 2098 MB.
            val required = (request.sizeBytes * 1.1).toLong()
            // When free space cannot be determined (null), the check is skipped and the download
            // proceeds.
            if (freeBytes != null && freeBytes < required) {
                emit(
                    ModelDownloadState.Error(
                        "Not enough free space: '${request.modelId}' needs about ${required / (1024 * 1024)} MB " +
                            "and ${freeBytes / (1024 * 1024)} MB is available.",
                        DownloadFailure.Transport,
                    ),
                )
                return
            }
        }

        val weightName = "model.${request.format.extension}"
        val target = File(destDir, weightName)
        val partial = File(destDir, "$weightName.part")
        var lastError: ModelDownloadState.Error? = null

        for (url in request.urls) {
            // Cancellation can arrive mid-stream, leaving a truncated `.part` file; it is removed
            // here before the cancellation continues.
            val outcome = try {
                fetchAndVerify(url, request, expectedSha, partial, emit)
            } catch (e: CancellationException) {
                // Drop the partial download before propagating the cancellation.
                withContext(NonCancellable + Dispatchers.IO) { partial.delete() }
                throw e
            }
            when (outcome) {
                is FetchOutcome.Success -> {
                    emit(ModelDownloadState.Verifying)
                    val promoted = withContext(Dispatchers.IO) {
                        // The `.part` file sits next to the target, so promotion is
                        // a rename within the model directory; stale weights left
                        // from an earlier install are replaced.
                        (!target.exists() || target.delete()) && partial.renameTo(target)
                    }
                    if (!promoted) {
                        emit(ModelDownloadState.Error("Verified weights could not be moved into place.", DownloadFailure.Transport))
                        return
                    }
                    // The version record goes in only after the rename succeeded; isInstalled and
                    // scanInstalled both need version.json, so a crash before this line leaves a
                    // directory that neither reports as installed.
                    writeVersionFile(destDir, request, expectedSha, target.name)
                    emit(ModelDownloadState.Ready)
                    return
                }
                is FetchOutcome.Failed -> {
                    // The partial file is dropped after every failed mirror so the next attempt
                    // starts from an empty file.
                    withContext(Dispatchers.IO) { partial.delete() }
                    lastError = ModelDownloadState.Error(outcome.message, outcome.cause)
                    // An integrity failure ends the search; any other failure
                    // moves on to the next mirror.
                    if (outcome.cause == DownloadFailure.Integrity) {
                        break
                    }
                    Logger.w("AndroidLocalModelManager", "Mirror failed for '${request.modelId}': ${outcome.message}")
                }
            }
        }
        // Reports the last mirror's failure, which after an integrity break is that integrity
        // error.
        emit(lastError ?: ModelDownloadState.Error("Could not download '${request.modelId}' from any mirror.", DownloadFailure.Transport))
    }

    /** Outcome of one mirror attempt, kept as data so failures map to a typed state. */
    private sealed interface FetchOutcome {
        data object Success : FetchOutcome
        data class Failed(val message: String, val cause: DownloadFailure) : FetchOutcome
    }

    /**
     * Streams [url] into [target] and verifies it. Returns [FetchOutcome.Success]
     * only when the bytes are the pinned file.
     */
    private suspend fun fetchAndVerify(
        url: String,
        request: ModelInstallRequest,
        expectedSha: String,
        target: File,
        emit: suspend (ModelDownloadState) -> Unit,
    ): FetchOutcome {
        val headers = HuggingFaceAuth.headersFor(url, huggingFaceToken()) + request.headers
        return try {
            httpClient.prepareGet(url) {
                for ((key, value) in headers) {
                    header(key, value)
                }
            }.execute<FetchOutcome> { response ->
                if (!response.status.isSuccess()) {
                    return@execute FetchOutcome.Failed(
                        "HTTP ${response.status.value} from $url.",
                        DownloadFailure.Transport,
                    )
                }
                val digest = MessageDigest.getInstance("SHA-256")
                val body = withContext(Dispatchers.IO) {
                    val head = ByteArrayOutputStream(MAGIC_PROBE_BYTES)
                    var written = 0L
                    response.bodyAsChannel().toInputStream().use { input ->
                        target.outputStream().use { output ->
                            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                            while (true) {
                                val read = input.read(buffer)
                                if (read < 0) {
                                    break
                                }
                                output.write(buffer, 0, read)
                                digest.update(buffer, 0, read)
                                if (head.size() < MAGIC_PROBE_BYTES) {
                                    // Copies only enough of each buffer to fill the head to
                                    // MAGIC_PROBE_BYTES; later reads add nothing.
                                    head.write(buffer, 0, minOf(read, MAGIC_PROBE_BYTES - head.size()))
                                }
                                written += read
                                // Progress is emitted once per buffer read; the total is the
                                // request's declared size, which may be zero.
                                emit(ModelDownloadState.Downloading(if (request.sizeBytes > 0L) written.toFloat() / request.sizeBytes else 0f, written, request.sizeBytes))
                            }
                        }
                    }
                    DownloadedBody(written, head.toByteArray())
                }
                // toHex yields lowercase and expectedSha was lowercased before isSha256, so plain
                // string equality is a valid digest comparison.
                val actualSha = toHex(digest.digest())
                if (actualSha != expectedSha) {
                    return@execute FetchOutcome.Failed(
                        "SHA-256 mismatch for '${request.modelId}': expected $expectedSha, got $actualSha.",
                        DownloadFailure.Integrity,
                    )
                }
                // Every GGUF file starts with the ASCII magic "GGUF".
                val magic = "GGUF".toByteArray(Charsets.US_ASCII)
                // The magic is checked only after the digest matches; a body shorter than four
                // bytes also fails here.
                if (body.head.size < magic.size || !body.head.copyOfRange(0, magic.size).contentEquals(magic)) {
                    return@execute FetchOutcome.Failed(
                        "'${request.modelId}' is not a GGUF file.",
                        DownloadFailure.Integrity,
                    )
                }
                FetchOutcome.Success
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown before the Throwable catch-all so it is not turned into a
            // mirror failure.
            throw e
        } catch (e: Throwable) {
            // Any non-cancellation exception, I/O errors included, becomes a Transport failure, so
            // the caller moves on to the next mirror instead of stopping.
            FetchOutcome.Failed(e.message ?: "Transport failure", DownloadFailure.Transport)
        }
    }

    /** The weight file's size and its first bytes. */
    private class DownloadedBody(val bytes: Long, val head: ByteArray)

    /** Writes `version.json`; called only once the weights are in place. */
    private suspend fun writeVersionFile(
        destDir: File,
        request: ModelInstallRequest,
        sha256: String,
        weightFileName: String,
    ) {
        withContext(Dispatchers.IO) {
            val weight = File(destDir, weightFileName)
            // sizeBytes and weightBytes both come from the file as written, not from the size the
            // request declared.
            val info = AndroidVersionInfo(
                id = request.modelId,
                // The version label is the first 12 hex characters of the digest.
                version = sha256.take(12),
                sizeBytes = weight.length(),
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
                weightBytes = weight.length(),
                downloadedAtEpochMs = System.currentTimeMillis(),
            )
            File(destDir, "version.json").writeText(json.encodeToString(AndroidVersionInfo.serializer(), info))
        }
    }

    /**
     * Lists every model directory that holds both `version.json` and a weight
     * file. A directory with a version record but no weights is deleted.
     */
    private fun scanInstalled(): List<LocalModelInfo> {
        val root = File(modelDirectory)
        if (!root.isDirectory) {
            return emptyList()
        }
        // Hidden directories are skipped, and an unreadable root yields an empty list.
        val modelDirs = root.listFiles()?.filter { it.isDirectory && !it.name.startsWith(".") } ?: return emptyList()
        return modelDirs.mapNotNull { dir ->
            val versionFile = File(dir, "version.json")
            if (!versionFile.isFile) {
                return@mapNotNull null
            }
            // Scanning accepts several weight extensions, while isInstalled counts only `.gguf`
            // files.
            val weightExtensions = setOf("gguf", "onnx", "bin", "safetensors")
            val hasWeights = (dir.listFiles() ?: emptyArray()).any {
                it.isFile && it.extension.lowercase() in weightExtensions
            }
            if (!hasWeights) {
                // Deletion failures are ignored; the directory is simply not listed.
                runCatching { dir.deleteRecursively() }
                return@mapNotNull null
            }
            // A version.json that cannot be decoded drops the model from the list but leaves its
            // directory on disk.
            runCatching {
                val info = json.decodeFromString<AndroidVersionInfo>(versionFile.readText())
                // Unrecognised enum names fall back: task to null, license to UNKNOWN, provenance
                // to UNDECLARED, integrity to REQUIRED.
                LocalModelInfo(
                    info.id,
                    info.version,
                    dir.absolutePath,
                    info.sizeBytes,
                    true,
                    info.sha256,
                    info.displayName,
                    ModelTask.entries.firstOrNull { it.name == info.task },
                    info.sourceId,
                    info.sourceUrl,
                    ModelLicense.entries.firstOrNull { it.name == info.license } ?: ModelLicense.UNKNOWN,
                    LicenseProvenance.entries.firstOrNull { it.name == info.licenseSource } ?: LicenseProvenance.UNDECLARED,
                    info.quantization,
                    IntegrityPolicy.entries.firstOrNull { it.name == info.integrity } ?: IntegrityPolicy.REQUIRED,
                    info.licenseAcceptedAtEpochMs,
                    info.catalogRevision,
                )
            }.getOrNull()
        }
    }

    /** True when [modelId] is on disk with a GGUF file and a version record pinned to [sha256]. */
    private fun isInstalled(modelId: String, sha256: String): Boolean = runCatching {
        // Any read or decode failure counts as not installed, which leads to a fresh download.
        val versionFile = File(modelDirectory, "$modelId/version.json")
        if (!versionFile.isFile) {
            return@runCatching false
        }
        val info = json.decodeFromString<AndroidVersionInfo>(versionFile.readText())
        val files = File(modelDirectory, modelId).listFiles() ?: emptyArray()
        // The stored digest is compared case-insensitively, so a record written in either case
        // still matches.
        info.sha256.equals(sha256, ignoreCase = true) &&
            files.any { it.isFile && it.extension.lowercase() == "gguf" }
    }.getOrDefault(false)

    private companion object {
        // The head buffer holds up to 64 bytes, though only the first four are compared against
        // the magic.
        const val MAGIC_PROBE_BYTES = 64

        /** A lowercase hex SHA-256 digest. */
        fun isSha256(value: String): Boolean =
            value.length == 64 && value.all { it in '0'..'9' || it in 'a'..'f' }

        fun toHex(bytes: ByteArray): String =
            bytes.joinToString("") { ((it.toInt() and 0xff) + 256).toString(16).substring(1) }
    }
}
