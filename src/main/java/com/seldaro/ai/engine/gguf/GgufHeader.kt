package com.seldaro.ai.engine.gguf

/**
 * The decoded, typed **summary** of a GGUF header — the fields the app actually cares about, so the UI
 * never has to know GGUF key names or value types.
 *
 * Every optional field is nullable, since the corresponding key may legitimately be absent.
 *
 * @property version the `GGUF` wire revision.
 * @property architecture the declared model architecture, when present.
 * @property declaredType the declared type discriminator; [type] falls back to [TYPE_MODEL] when absent.
 * @property contextLength the declared context length, when present.
 * @property chatTemplate the embedded chat template, when present.
 * @property splitCount the number of split files, when declared.
 * @property fileType the llama.cpp quant code, when present.
 * @property headerBytes bytes the header occupies.
 */
data class GgufHeader(
    val version: Int,
    val tensorCount: Long,
    val kvCount: Long,
    val architecture: String?,
    val declaredType: String?,
    val fileType: Long?,
    val contextLength: Long?,
    val chatTemplate: String?,
    val eosTokenId: Long?,
    val splitCount: Int?,
    val splitNo: Int?,
    val baseModels: Map<String, String>,
    val license: String?,
    val name: String?,
    val adapterType: String?,
    val parameterCount: Long,
    val headerBytes: Long,
) {
    val type: String get() = declaredType ?: TYPE_MODEL
    val isModel: Boolean get() = type == TYPE_MODEL
    val isAdapter: Boolean get() = type == TYPE_ADAPTER
    val isSplit: Boolean get() = (splitCount ?: 1) > 1
    val hasChatTemplate: Boolean get() = !chatTemplate.isNullOrEmpty()

    /** llama.cpp quant name from [fileType], or null when the file type was absent. */
    val quant: String? get() = fileType?.let { GgufFileTypes.nameOf(it) }

    companion object {
        const val TYPE_MODEL = "model"
        const val TYPE_ADAPTER = "adapter"
    }
}
