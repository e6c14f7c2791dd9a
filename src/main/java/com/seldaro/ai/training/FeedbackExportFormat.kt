package com.seldaro.ai.training

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Which training-row shape a feedback export targets.
 */
@Serializable
enum class FeedbackExportFormat(val wire: String) {
    /** Supervised fine-tuning: `{"messages": [... , assistant]}` chat rows. */
    @SerialName("sft")
    SFT("sft"),

    /** DPO/KTO preference pairs: `{"prompt","chosen","rejected"}` message arrays. */
    @SerialName("preference")
    PREFERENCE("preference");

    /** Dataset format value for rows of this shape. */
    val datasetFormat: String get() = if (this == SFT) "chat" else "preference"

    /**
     * Matches on wire rather than the constant name, so stored values survive a rename; null or
     * unknown input gives null.
     */
    companion object {
        /** Parse a stored wire value, returning null for unknown values. */
        fun fromWire(value: String?): FeedbackExportFormat? = entries.firstOrNull { it.wire == value }
    }
}
