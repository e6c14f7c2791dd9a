/*
 * Caches PlatformProfile objects per appId in one process-wide concurrent map, whose contents are
 * lost on clear or process exit.
 */
package com.seldaro.core.feature.platform.registry

import java.util.concurrent.ConcurrentHashMap

/**
 * In-process cache.
 */
public object InMemoryProfileCache : ProfileCache {
    private val store = ConcurrentHashMap<String, PlatformProfile>()

    override fun read(appId: String): PlatformProfile? = store[appId]

    override fun write(appId: String, profile: PlatformProfile) {
        // Writing the same appId again replaces its earlier profile.
        store[appId] = profile
    }

    override fun clear() {
        store.clear()
    }
}
