package com.seldaro.ai.training

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Filters and pagination for listing jobs. */
@Serializable
data class JobFilter(
    val state: JobState? = null,
    val kind: JobKind? = null,
    val limit: Int = DEFAULT_LIMIT,
    /** Cursor for pagination, serialized as "before". */
    @SerialName("before") val beforeCreatedAt: Long? = null
) {
    /**
     * Clamps out-of-range limits instead of rejecting them: 0 becomes 1, 500 becomes MAX_LIMIT
     * (200).
     */
    val effectiveLimit: Int get() = limit.coerceIn(1, MAX_LIMIT)

    companion object {
        const val DEFAULT_LIMIT = 50
        const val MAX_LIMIT = 200
    }
}
