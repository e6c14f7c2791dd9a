package com.seldaro.ai.training

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The kind of work a job performs, with its wire name.
 */
@Serializable
enum class JobKind(val wire: String) {
    @SerialName("train") TRAIN("train"),

    @SerialName("export") EXPORT("export"),

    @SerialName("provision") PROVISION("provision"),
    @SerialName("import") IMPORT("import"),
    @SerialName("eval") EVAL("eval");

    companion object {
        /**
         * Matches the wire name exactly, so null, unknown or differently cased values yield null.
         */
        fun fromWire(value: String?): JobKind? = entries.firstOrNull { it.wire == value }
    }
}
