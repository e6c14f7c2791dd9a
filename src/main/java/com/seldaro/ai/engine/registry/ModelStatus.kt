/*
 * Enumerates the states a registry record can be in; each constant serializes under the same
 * string it carries as its wire value.
 */
package com.seldaro.ai.engine.registry

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ModelStatus(val wire: String) {
    @SerialName("available")
    AVAILABLE("available"),

    @SerialName("hashing")
    HASHING("hashing"),

    @SerialName("changed")
    CHANGED("changed"),

    @SerialName("missing")
    MISSING("missing");

    companion object {
        /**
         * Returns null for a null input or any string that matches no wire value exactly.
         */
        fun fromWire(value: String?): ModelStatus? = entries.firstOrNull { it.wire == value }
    }
}
