package com.seldaro.storage.store

import com.seldaro.core.feature.platform.registry.PlatformProfile
import com.seldaro.core.feature.platform.registry.ProfileCache
import com.seldaro.core.log.SeldaroLogger
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

/**
 * Profile cache that also survives cold app launches.
 *
 * Backed by [UserDefaults] persistent storage. Profiles are serialized as JSON.
 *
 * Keys include the app ID so multi-app platforms don't collide:
 *   key = "platform_profile_" + appId
 *
 * A small index key tracks which app IDs have cached profiles so [clear]
 * can remove them all.
 */
class PersistentProfileCache(
    private val userDefaults: UserDefaults = UserDefaults.shared(),
    private val json: Json = DEFAULT_JSON,
) : ProfileCache {

    override fun read(appId: String): PlatformProfile? {
        val stored = userDefaults.retrieve(keyFor(appId))
        // An empty string means no entry and is not passed to the decoder.
        if (stored.isEmpty()) return null
        return try {
            json.decodeFromString(PlatformProfile.serializer(), stored)
        } catch (e: SerializationException) {
            // Stored JSON is malformed — discard the cache entry and return null.
            SeldaroLogger.w(TAG, "Discarding malformed cached profile for $appId: ${e.message}")
            userDefaults.remove(keyFor(appId))
            null
        }
    }

    override fun write(appId: String, profile: PlatformProfile) {
        try {
            userDefaults.store(keyFor(appId), json.encodeToString(PlatformProfile.serializer(), profile))
        } catch (t: Throwable) {
            SeldaroLogger.w(TAG, "Failed to persist profile $appId: ${t.message}")
        }
    }

    override fun clear() {
        knownAppIds().forEach { userDefaults.remove(keyFor(it)) }
        // The index is removed last, because keyFor re-reads it for each id in the loop above.
        userDefaults.remove(INDEX_KEY)
    }

    /**
     * Every call records appId in the index, even from read, so a cache miss still adds an index
     * entry.
     */
    private fun keyFor(appId: String): String {
        trackAppId(appId)
        return "$PREFIX$appId"
    }

    private fun trackAppId(appId: String) {
        val raw = userDefaults.retrieve(INDEX_KEY)
        // An appId containing SEPARATOR would come back as several ids on the next read.
        val currentIds = if (raw.isEmpty()) emptySet() else raw.split(SEPARATOR).toSet()
        if (appId !in currentIds) {
            val newIds = currentIds + appId
            userDefaults.store(INDEX_KEY, newIds.joinToString(SEPARATOR))
        }
    }

    private fun knownAppIds(): Set<String> {
        val raw = userDefaults.retrieve(INDEX_KEY)
        return if (raw.isEmpty()) emptySet() else raw.split(SEPARATOR).toSet()
    }

    companion object {
        private const val TAG = "PersistentProfileCache"
        private const val PREFIX = "platform_profile_"
        private const val INDEX_KEY = "platform_profile_index"
        // ASCII unit separator control char between app IDs in the index.
        private const val SEPARATOR = "\u001F"

        /**
         * ignoreUnknownKeys lets entries with extra fields still decode. isLenient accepts
         * non-strict JSON. encodeDefaults writes fields even when they hold default values.
         */
        private val DEFAULT_JSON = Json {
            ignoreUnknownKeys = true
            encodeDefaults = true
            isLenient = true
        }
    }
}
