package com.seldaro.core.feature.platform.registry

import com.seldaro.core.log.SeldaroLogger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Drives the platform-profile lifecycle:
 *
 *  1. [loadAndActivate] — call once at app start. It activates the cached
 *     profile right away, then fetches a fresh one through [profileLoader],
 *     persists it via [ProfileCache] and activates it.
 *  2. UI observes [PlatformRegistry.current] reactively.
 *  3. [refresh] — call when you want to pull a fresh profile (e.g. after login,
 *     after a push notification, or manually).
 *
 * The host app decides where the profile comes from by assigning
 * [profileLoader] (REST, GraphQL, in-app preview, mock — anything).
 */
object PlatformService {

    /** Fetches a fresh profile for an app id. Returns null when nothing is
     * available. The default only logs an error; override it in the host app. */
    var profileLoader: suspend (String) -> PlatformProfile? = {
        SeldaroLogger.e("PlatformService", "profileLoader not configured \u2014 override it from host app")
        null
    }

    /** Profile cache implementation. Defaults to an in-memory cache; override in
     * the host app with e.g. DataStore, SharedPreferences, or a Room table. */
    var profileCache: ProfileCache = InMemoryProfileCache

    /** State of the current activation. Emits while [loadAndActivate] / [refresh]
     * is in-flight. Useful for showing a skeleton splash UI. */
    sealed class LoadState {
        data object Idle : LoadState()
        data object Loading : LoadState()
        data class Error(val message: String) : LoadState()
    }

    private val _loadingState = MutableStateFlow<LoadState>(LoadState.Idle)
    val loadingState: StateFlow<LoadState> = _loadingState.asStateFlow()

    /**
     * Load and activate the platform profile. Order of operations:
     *  1. Cache-hit path: read the previously-saved profile and activate
     *     it immediately so UI has branding on first frame.
     *  2. Fetch a fresh profile through [profileLoader].
     *  3. If it differs from the cached one, persist and activate it.
     *
     * Returns the fresh profile, else the cached one, else the empty profile.
     */
    suspend fun loadAndActivate(appId: String): PlatformProfile {
        // Loading is set before the cache read, so observers see it while the cached profile is
        // being activated.
        _loadingState.value = LoadState.Loading

        // 1. Activate cached profile first (for fast first frame).
        val cached = profileCache.read(appId)
        if (cached != null) {
            PlatformRegistry.activate(cached)
        }

        // 2. Fetch the fresh one.
        val fresh = try {
            profileLoader(appId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            SeldaroLogger.e("PlatformService", "Failed to fetch profile for $appId: ${e.message}", e)
            // Error persists until a later load, refresh or clear; the cached profile, if any,
            // stays active.
            _loadingState.value = LoadState.Error(e.message ?: "Unknown error")
            // Fall back gracefully — the cache path already ran.
            return cached ?: PlatformProfile.Empty
        }

        // 3. Persist + activate it when it changed.
        if (fresh != null && fresh != cached) {
            // Skipped when the fresh profile equals the cached one, so an unchanged profile causes
            // no write and no re-activation.
            profileCache.write(appId, fresh)
            PlatformRegistry.activate(fresh)
        }
        _loadingState.value = LoadState.Idle
        // A null from the loader still ends in Idle, with the cached profile, if any, left active.
        return fresh ?: cached ?: PlatformProfile.Empty
    }

    /**
     * Fetch a fresh profile and activate it. Returns the fresh profile, or the
     * currently active one when nothing new was loaded.
     */
    suspend fun refresh(appId: String): PlatformProfile {
        _loadingState.value = LoadState.Loading
        val fresh = try {
            profileLoader(appId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            SeldaroLogger.e("PlatformService", "Refresh failed for $appId: ${e.message}", e)
            _loadingState.value = LoadState.Error(e.message ?: "Unknown error")
            // The cache and the active profile are left untouched on failure.
            return PlatformRegistry.current.value
        }
        // Unlike loadAndActivate, this writes and activates even when the profile is unchanged.
        if (fresh != null) {
            profileCache.write(appId, fresh)
            PlatformRegistry.activate(fresh)
            _loadingState.value = LoadState.Idle
            return fresh
        }
        _loadingState.value = LoadState.Idle
        return PlatformRegistry.current.value
    }

    /** Drop the cached profile and reset to defaults. Future
     * [loadAndActivate] calls rebuild from a fresh fetch. */
    fun clear() {
        // This doesn't cancel an in-flight load, which can still write and activate a profile
        // after clear returns.
        profileCache.clear()
        PlatformRegistry.reset()
        _loadingState.value = LoadState.Idle
    }
}
