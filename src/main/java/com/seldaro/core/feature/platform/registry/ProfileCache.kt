package com.seldaro.core.feature.platform.registry

/**
 * Persistence layer for [PlatformProfile]. The host app can provide an
 * implementation backed by its preferred storage (DataStore, SharedPreferences,
 * Room, file, etc.) — kept generic so the SDK doesn't pick a dependency.
 *
 * The SDK uses this to:
 *   1. Persist the most recent profile so the app can render with branding
 *      instantly on next launch.
 *   2. Read the cached profile immediately on start, before the fresh
 *      profile is fetched.
 */
interface ProfileCache {
    fun clear()
    /**
     * Returns null when nothing is stored for appId; loadAndActivate then skips the early
     * activation.
     */
    fun read(appId: String): PlatformProfile?
    fun write(appId: String, profile: PlatformProfile)
}
