package com.seldaro.ai.engine

/**
 * User-controlled setting for local-model download policy.
 *
 * Default is OFF.
 *
 * Persistence uses the stable name strings [name] of each variant; do
 * NOT rename a variant without a migration shim, since stored
 * preferences would otherwise fall back to [DEFAULT].
 */
public enum class AutoDownloadMode {
    /** Never download automatically. This is the default. */
    OFF,

    TINY_STACK_ONLY,

    ON_DEMAND,

    ;

    public companion object {
        /** Persisted-store key. */
        public const val PREF_KEY: String = "auto_download_mode"

        /**
         * This is the value used whenever the stored name cannot be matched.
         */
        public val DEFAULT: AutoDownloadMode = OFF

        /**
         * A null, unknown or differently-cased string yields DEFAULT (OFF). Matching is exact on
         * the enum name.
         */
        public fun fromPersisted(raw: String?): AutoDownloadMode =
            values().firstOrNull { it.name == raw } ?: DEFAULT
    }
}
