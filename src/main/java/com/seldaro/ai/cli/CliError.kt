package com.seldaro.ai.cli

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * The Json-mode error object: a stable [code], a human-readable [message], and
 * an optional [remedy] and [details].
 */
@Serializable
public data class CliError(
    val code: String,
    val message: String,
    val remedy: String? = null,
    val details: JsonObject? = null,
) {
    /**
     * Codes are plain strings so they serialize into [code] unchanged; renaming a value changes
     * the code that Json-mode clients match on.
     */
    public companion object {
        /** A command name or argument the parser can't make sense of. */
        public const val BAD_USAGE: String = "bad_usage"
        public const val UNKNOWN_COMMAND: String = "unknown_command"

        /** A mutating command ran without confirmation. */
        public const val CONFIRMATION_REQUIRED: String = "confirmation_required"

        /** The running app can't be reached. */
        public const val APP_UNREACHABLE: String = "app_unreachable"

        public const val NOT_AUTHENTICATED: String = "not_authenticated"

        /** A capability that isn't supported remotely. */
        public const val REMOTE_UNSUPPORTED: String = "remote_unsupported"

        /** Anything that doesn't map to a stable code above. */
        public const val INTERNAL: String = "internal"
    }
}
