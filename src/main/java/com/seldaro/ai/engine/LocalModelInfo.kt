package com.seldaro.ai.engine

import com.seldaro.ai.ai.ModelLicense
import com.seldaro.ai.ai.ModelTask
import com.seldaro.ai.engine.registry.ModelFormat
import com.seldaro.ai.engine.registry.ModelKind
import com.seldaro.ai.engine.registry.ModelOrigin
import java.util.Locale

data class LocalModelInfo(
    val id: String,
    val version: String,
    val path: String,
    val sizeBytes: Long,
    val isReady: Boolean,
    /** Expected SHA-256 of the model (empty if unknown). */
    val sha256: String = "",
    val displayName: String = "",
    val task: ModelTask? = null,
    /** Catalog/provider source of this model. */
    val sourceId: String = "curated",
    val sourceUrl: String? = null,
    val license: ModelLicense = ModelLicense.UNKNOWN,
    val licenseSource: LicenseProvenance = LicenseProvenance.UNDECLARED,
    val quantization: String? = null,
    val integrity: IntegrityPolicy = IntegrityPolicy.REQUIRED,
    /** When the user accepted the model license (null = not accepted). */
    val licenseAcceptedAtEpochMs: Long? = null,
    /** Catalog revision this entry was installed from. */
    val catalogRevision: String? = null,
    /** A newer catalog revision exists. */
    val updateAvailable: Boolean = false,
    val kind: ModelKind = ModelKind.MODEL,
    val origin: ModelOrigin? = null,
    val format: ModelFormat? = null,
    val shards: List<String> = emptyList(),
    /** The installed file's SHA-256 differs from the digest pinned for this id. */
    val shaMismatch: Boolean = false,
) {
    /**
     * Path of the primary model weights file inside this install, or null.
     *  - non-model kinds and directory formats (SAFETENSORS_DIR, MLX): null.
     *  - sharded installs: the first shard, if it exists.
     *  - otherwise model.gguf/model.onnx/model.safetensors, then the first weight file found.
     */
    fun modelFile(): String? {
        // Only the first shard is probed; if it is missing the result is null, with no fallback to
        // the model.* names below.
        if (kind != ModelKind.MODEL) return null
        if (format == ModelFormat.SAFETENSORS_DIR || format == ModelFormat.MLX) return null
        if (shards.isNotEmpty()) {
            return "$path/${shards.first()}".takeIf { fileExists(it) }
        }
        // Order sets precedence: when both model.gguf and model.onnx exist, the gguf path is
        // returned.
        for (ext in listOf("gguf", "onnx", "safetensors")) {
            val f = "$path/model.$ext"
            if (fileExists(f)) return f
        }
        // Fallback weight file is rejected when it is a .bin or an mmproj file.
        val found = findFirstWeightFile(path) ?: return null
        // Both separators are stripped so Windows paths also reduce to a bare name. Locale.ROOT
        // keeps "Model.BIN" becoming "model.bin" on any device locale.
        val bin = found.substringAfterLast('/').substringAfterLast('\\').lowercase(Locale.ROOT)
        // A substring match, so any name containing "mmproj" anywhere is rejected.
        val binLooksAmbiguous = bin.endsWith(".bin") || bin.contains("mmproj")
        return if (binLooksAmbiguous) null else found
    }
}
