package com.seldaro.ai.engine.registry

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * How a record came to be in the registry.
 */
@Serializable
enum class ModelOrigin(val wire: String) {
    @SerialName("catalog")
    CATALOG("catalog"),

    @SerialName("hf")
    HF("hf"),

    @SerialName("direct")
    DIRECT("direct"),

    @SerialName("import-copy")
    IMPORT_COPY("import-copy"),

    @SerialName("import-ref")
    IMPORT_REF("import-ref"),

    @SerialName("trained")
    TRAINED("trained"),

    @SerialName("converted")
    CONVERTED("converted");

    /** True for origins that come from a download. */
    val isDownload: Boolean get() = this == CATALOG || this == HF || this == DIRECT

    companion object {
        /**
         * Match is on the wire string, not the enum name; null or an unknown value gives null
         * rather than throwing.
         */
        fun fromWire(value: String?): ModelOrigin? = entries.firstOrNull { it.wire == value }

        /** Maps a download source id to its origin. */
        fun fromDownloadSourceId(sourceId: String?): ModelOrigin =
            when (sourceId) {
                // A missing, empty or "curated" id counts as CATALOG; any unrecognised id falls
                // through to DIRECT.
                null, "", "curated" -> CATALOG
                "hf", "huggingface" -> HF
                else -> DIRECT
            }
    }
}
