package com.seldaro.core.network.rest

import com.seldaro.core.network.AppJson
import kotlinx.serialization.json.Json

/**
 * Shared base for network classes. Holds the one [Json] decoder reused by
 * every subclass.
 */
open class BaseNetwork {

    /** The single decoder reused by every subclass. */
    val decoder: Json = AppJson.json

    /**
     * 10 * 1024 is evaluated as Int, then multiplying by 1024L yields a Long: 10,485,760 bytes.
     */
    public companion object {
        /** Largest response body, in bytes. */
        public const val MAX_RESPONSE_BYTES: Long = 10 * 1024 * 1024L // 10 MiB
    }
}
