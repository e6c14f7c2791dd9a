package com.seldaro.ai

/**
 * App identity and version tunables, used by the version badge and the
 * version gate alike.
 */
object SeldaroAiIdentity {

    /**
     * A const val is inlined into callers at compile time, so changing it only takes effect in
     * code that is recompiled.
     */
    const val APP_ID: String = "com.seldaro.ai"

    /**
     * Local-DB filename for the SDK's database. An internal storage
     * identifier, not a user-visible name.
     */
    const val SDK_DB_NAME: String = "seldaro-ai-sdk.db"

    /**
     * Local database names reserved for the app itself: `seldaro-ai.db` and
     * `models`.
     */
    internal val RESERVED_DB_NAMES: Set<String> = setOf("seldaro-ai.db", "models")

    /** The backend base the SDK reaches. */
    const val DEFAULT_SERVER: String = "https://api.example-vendor.example"

    /** About-screen link for users to fetch the app. */
    const val STORE_URL: String = "https://downloads.example-vendor.example/download"

    /** The SDK version this app is built against. */
    val SDK_VERSION: String = "3.0.7"

    /** This app's own version name. */
    val VERSION_NAME: String = "1.6.5"

    /**
     * Commit short SHA ("dev" for non-release builds). Surfaced in
     * [WithVersionBadge].
     */
    const val GIT_SHA: String = "dev"

    /** Sentry DSN; empty in this build. */
    const val SENTRY_DSN: String = ""

    /** Name of the environment variable that can carry the Sentry DSN. */
    const val SENTRY_DSN_ENV: String = "SELDARO_AI_SENTRY_DSN"

    /** Brand accent color (`#4C6FFF`) used as the theme seed. */
    const val BRAND_SEED_COLOR: Long = 0xFF4C6FFFL

    /**
     * Minimum version this app binary will tolerate. Below it → hard
     * [GateResult.UpdateRequired] block. `"0.0.0"` is a floor every build meets.
     */
    const val MIN_VERSION: String = "0.0.0"

    /**
     * Recommended version; below it (but at/above [MIN_VERSION]) →
     * non-blocking `UpdateRecommended`. `null` = no recommendation band.
     */
    val RECOMMENDED_VERSION: String? = null
}
