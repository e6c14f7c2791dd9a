package com.seldaro.ai.ui.screens.training.components

import com.seldaro.ai.engine.registry.VolumeFlags
import com.seldaro.ai.engine.registry.defaultImportMode
import com.seldaro.ai.training.FailureCodes
import com.seldaro.ai.training.ImportMode
import com.seldaro.ai.training.ModelImportRequest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import com.seldaro.ai.engine.registry.ImportMode as RegistryImportMode

/**
 * The desktop-path rules Library and Settings both need. Pure display-side
 * judgement about what the user is pointing the host at; these hints only
 * steer the user before a request is sent. The MLX folder test checks the
 * weight file names and the quantization signature in config.json.
 */
internal object ImportHints {
    private val REMOVABLE_PREFIXES = listOf("/Volumes/", "/media/", "/run/media/")

    /** Whether the path is on a removable volume or a UNC share. */
    fun copyRecommended(path: String): Boolean {
        // Backslashes become slashes, so a Windows share such as \\server\share reads as
        // //server/share.
        val p = path.replace('\\', '/')
        if (REMOVABLE_PREFIXES.any { p.startsWith(it) }) return true
        if (p.startsWith("//")) return true
        return false
    }

    /**
     * Trimmed and case-insensitive, so " Model.GGUF " counts.
     */
    fun isGgufPath(path: String): Boolean =
        path.trim().lowercase().endsWith(".gguf")

    /** Allowed MLX weight layout: `weights.safetensors` or a shard set. */
    private val MLX_WEIGHTS = Regex("""weights(\.\d+)?\.(safetensors|npz)""")

    fun isMlxFolder(configJson: String?, fileNames: List<String>): Boolean {
        // A single matching file name is enough. matches needs the whole name, so
        // "weights.00001.safetensors" passes and "model.safetensors" does not.
        if (fileNames.any { it.matches(MLX_WEIGHTS) }) return true
        // Config text that is missing, fails to parse, or is not a JSON object means this is not
        // MLX.
        val config = configJson
            ?.let { runCatching { lenient.parseToJsonElement(it) }.getOrNull() }
            as? JsonObject
            ?: return false
        // Both group_size and bits must be present as primitives. Either one alone is not enough.
        val quantization = config["quantization"] as? JsonObject ?: return false
        return quantization["group_size"] is JsonPrimitive &&
            quantization["bits"] is JsonPrimitive
    }

    /**
     * Shape from presentation-time client signals only: a path not known to
     * be a directory and without a config.json is UNKNOWN.
     */
    fun shape(
        path: String,
        isDirectory: Boolean?,
        configJson: String?,
        fileNames: List<String>,
    ): ImportShape = when {
        // A path not known to be a directory but ending in .gguf is taken as a file. A known file
        // without .gguf stays UNKNOWN.
        isDirectory == false || (isDirectory == null && isGgufPath(path)) ->
            if (isGgufPath(path)) ImportShape.GGUF_FILE else ImportShape.UNKNOWN
        // Checked before the HF rule because an MLX folder can also hold config.json.
        isMlxFolder(configJson, fileNames) -> ImportShape.MLX_FOLDER
        // A known directory or any config.json text is enough for HF_FOLDER.
        isDirectory == true || configJson != null -> ImportShape.HF_FOLDER
        else -> ImportShape.UNKNOWN
    }

    /** The pre-selected mode, by the registry's rule. */
    fun defaultMode(shape: ImportShape, path: String): ImportMode =
        if (defaultImportMode(
                shape == ImportShape.HF_FOLDER,
                VolumeFlags(copyRecommended(path)),
            ) == RegistryImportMode.COPY
        ) ImportMode.COPY else ImportMode.REFERENCE

    /** What blocks the Import action, or null. */
    fun blocker(path: String, shape: ImportShape, acceptLicense: Boolean): String? = when {
        path.isBlank() -> "Choose a GGUF file or a Hugging Face model folder."
        // The MLX remedy comes before the license prompt, since confirming the license would not
        // unblock it.
        shape == ImportShape.MLX_FOLDER -> FailureCodes.remedy("mlx_dir_not_importable")
        !acceptLicense -> "Confirm you have the right to use this model file."
        else -> null
    }

    /** The artifact requested when converting a Hugging Face folder. */
    const val CONVERT_ARTIFACT = "gguf_q4_k_m"

    /** Requirement text shown for conversion. */
    const val CONVERT_RUNTIME_NOTE =
        "needs the convert runtime (≈1.5 GB, downloaded once on the host)"

    /**
     * The one construction point for import bodies: the path is trimmed,
     * blank names become null, and convert is only requested for HF folders.
     */
    fun request(
        path: String,
        mode: ImportMode,
        name: String,
        acceptLicense: Boolean,
        convert: Boolean,
        shape: ImportShape,
    ): ModelImportRequest = ModelImportRequest(
        path = path.trim(),
        mode = mode,
        name = name.trim().ifEmpty { null },
        acceptLicense = acceptLicense,
        convert = convert.takeIf { it && shape == ImportShape.HF_FOLDER }
            ?.let { listOf(CONVERT_ARTIFACT) },
    )

    private val lenient = Json { ignoreUnknownKeys = true }
}
