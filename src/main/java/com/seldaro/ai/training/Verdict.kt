/*
 * A two-value verdict whose wire strings match its SerialName values, so JSON decoding and
 * fromWire accept the same text.
 */
package com.seldaro.ai.training

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class Verdict(val wire: String) {
    @SerialName("good")
    GOOD("good"),

    @SerialName("bad")
    BAD("bad");

    companion object {
        /**
         * Returns null for null or unmatched input; matching is case-sensitive, so "Good" gives
         * null.
         */
        fun fromWire(value: String?): Verdict? = entries.firstOrNull { it.wire == value }
    }
}
