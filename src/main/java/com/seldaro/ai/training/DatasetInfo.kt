package com.seldaro.ai.training

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Dataset record. Field names round-trip via `@SerialName`
 * so JSON stays snake_case while Kotlin code stays camelCase.
 */
@Serializable
data class DatasetInfo(
    val id: String,
    val sha256: String,
    val rows: Long = 0,
    @SerialName("size_bytes") val sizeBytes: Long = 0,
    /** Best-effort format guess; null when unknown. */
    @SerialName("format_guess") val formatGuess: String? = null,
    @SerialName("source_name") val sourceName: String = "",
    /** Where this dataset came from: `upload`, `path`, `compose`. */
    val origin: String = ORIGIN_UPLOAD,
    /** IDs of source datasets; null when not set. */
    @SerialName("parent_ids") val parentIds: List<String>? = null,
    @SerialName("created_at") val createdAt: Long,
    /** Dataset path; null when not set. */
    val path: String? = null,
) {
    /**
     * idFor lowercases before truncating, so both digest cases map to one id, e.g.
     * "ABCDEF0123456789..." gives "ds-abcdef012345"; a digest shorter than 12 chars is used whole.
     */
    companion object {
        /**
         * Default for `origin`, so records whose JSON omits the field decode as uploads.
         */
        const val ORIGIN_UPLOAD = "upload"
        const val ORIGIN_PATH = "path"
        const val ORIGIN_COMPOSE = "compose"

        /** Builds the `ds-<first 12 lowercase hex chars>` id from a SHA-256 hex digest. */
        fun idFor(sha256Hex: String): String = "ds-${sha256Hex.lowercase().take(12)}"
    }
}
