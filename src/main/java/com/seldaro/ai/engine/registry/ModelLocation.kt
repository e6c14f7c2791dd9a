/*
 * Lists where a record's weights live. Loadability treats every location except MANAGED as
 * sidecar-only.
 */
package com.seldaro.ai.engine.registry

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Where the weights live. */
@Serializable
enum class ModelLocation(val wire: String) {
    @SerialName("managed")
    MANAGED("managed"),
    @SerialName("reference")
    REFERENCE("reference"),
    @SerialName("run")
    RUN("run");

    companion object {
        /**
         * A null or unmatched value yields null rather than a default.
         */
        fun fromWire(value: String?): ModelLocation? = entries.firstOrNull { it.wire == value }
    }
}
