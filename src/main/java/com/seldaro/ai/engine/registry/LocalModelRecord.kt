package com.seldaro.ai.engine.registry

import com.seldaro.ai.engine.LicenseProvenance
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One local model record in the registry; serialized with snake_case JSON keys.
 */
@Serializable
data class LocalModelRecord(
    val id: String,
    @SerialName("display_name") val displayName: String,
    val origin: ModelOrigin,
    val kind: ModelKind,
    val format: ModelFormat,
    val location: ModelLocation,
    val path: String,
    val shards: List<String> = emptyList(),
    val sha256: String? = null,
    @SerialName("size_bytes") val sizeBytes: Long? = null,
    val arch: String? = null,
    @SerialName("param_count") val paramCount: Long? = null,
    val quant: String? = null,
    @SerialName("ctx_len") val ctxLen: Long? = null,
    @SerialName("has_chat_template") val hasChatTemplate: Boolean = false,
    @SerialName("chat_template_sha256") val chatTemplateSha256: String? = null,
    @SerialName("eos_token_id") val eosTokenId: Long? = null,
    val task: String? = null,
    val status: ModelStatus = ModelStatus.AVAILABLE,
    val verification: String? = null,
    val lineage: LineageInfo? = null,
    @SerialName("base_model_id") val baseModelId: String? = null,
    @SerialName("license_provenance") val licenseProvenance: LicenseProvenance = LicenseProvenance.UNDECLARED,
    val license: String? = null,
    @SerialName("license_note") val licenseNote: String? = null,
    val aliases: List<String> = emptyList(),
    val volume: VolumeFlags? = null,
    @SerialName("loaded_by") val loadedBy: String? = null,
) {
    /** True for records with a runnable GGUF packaging (monolithic or split). */
    val isRunnableGguf: Boolean
        get() = kind == ModelKind.MODEL &&
            (format == ModelFormat.GGUF || format == ModelFormat.GGUF_SPLIT)
}
