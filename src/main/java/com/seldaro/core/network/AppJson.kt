package com.seldaro.core.network

import kotlinx.serialization.json.Json

/**
 * Shared JSON configuration: defaults are not encoded, unknown keys are
 * ignored and invalid input values are coerced to defaults.
 */
object AppJson {
    /**
     * Both accessors return this one instance, so changing a flag here affects every caller.
     */
    private val defaultJson = Json {
        encodeDefaults = false
        ignoreUnknownKeys = true
        coerceInputValues = true
    }

    /** Lenient JSON instance. */
    val json: Json
        get() = defaultJson

    /** Same instance as [json]. */
    val compact: Json
        get() = defaultJson
}
