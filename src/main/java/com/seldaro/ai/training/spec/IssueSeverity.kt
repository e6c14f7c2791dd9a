/*
 * Pairs each spec issue severity with its lowercase wire string, used both for serialization and
 * for manual lookup.
 */
package com.seldaro.ai.training.spec

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Severity of a single spec problem. */
@Serializable
public enum class IssueSeverity(public val wire: String) {
    @SerialName("error")
    ERROR("error"),

    @SerialName("warning")
    WARNING("warning"),

    @SerialName("info")
    INFO("info");

    public companion object {
        /**
         * Null or unknown text, including other casing such as "Error", yields null.
         */
        public fun fromWire(value: String?): IssueSeverity? = entries.firstOrNull { it.wire == value }
    }
}
