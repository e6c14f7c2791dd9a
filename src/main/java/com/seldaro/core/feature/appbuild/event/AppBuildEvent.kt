package com.seldaro.core.feature.appbuild.event

/**
 * Feature-specific event constants for the App Build / Deploy feature.
 */
object AppBuildEvent {

    /** Base API path for app build config operations */
    const val configApi = "/api/appbuild/config/"

    /** Base API path for release operations */
    const val releaseApi = "/api/appbuild/release/"

    // ── Config CRUD ──────────────────────────────────────────
    const val CREATE = "CREATE"
    /**
     * RETRIEVE and DELETE repeat the strings in StoreFcmConfigEvent, so the value alone does not
     * say which feature it belongs to.
     */
    const val RETRIEVE = "RETRIEVE"
    const val UPDATE = "UPDATE"
    const val DELETE = "DELETE"

    // ── Release operations ───────────────────────────────────
    const val GET_RELEASES = "GET_RELEASES"
    const val TRIGGER_BUILD = "TRIGGER_BUILD"
    const val CANCEL_BUILD = "CANCEL_BUILD"
    const val UPDATE_STATUS = "UPDATE_STATUS"
}
