package com.seldaro.ai.ai.catalog

import com.seldaro.ai.ai.ModelLicense
import com.seldaro.ai.platform.FileSystem
import com.seldaro.ai.platform.Logger
import kotlin.time.Clock
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json

/**
 * Persisted record of the licenses a user has explicitly accepted.
 *
 * Stored as a JSON array at [filePath] and cached in memory after the first load.
 *
 * @property now epoch-millisecond source, injectable so tests stay deterministic.
 */
class LicenseAcceptanceStore(
    private val fileSystem: FileSystem,
    private val filePath: String,
    private val now: () -> Long = { Clock.System.now().toEpochMilliseconds() },
) {
    // Every cache read, check and write happens under this lock, so concurrent accepts cannot add
    // duplicates.
    private val mutex = Mutex()
    private val json = Json {
        ignoreUnknownKeys = true
        prettyPrint = true
    }

    // Null until the first load. After that the file is never re-read, even if it was missing or
    // unreadable.
    private var cache: MutableList<LicenseAcceptance>? = null

    /** All recorded license acceptances. */
    suspend fun all(): List<LicenseAcceptance> = mutex.withLock { load().toList() }

    /** Whether [license] has already been accepted for [modelId]. */
    suspend fun isAccepted(modelId: String, license: ModelLicense): Boolean {
        // accept never records UNKNOWN, so it can never count as accepted.
        if (license == ModelLicense.UNKNOWN) return false
        return mutex.withLock {
            load().any { it.modelId == modelId && it.license == license.name }
        }
    }

    /**
     * Record that the user accepted [license] for [modelId]. A no-op when an
     * acceptance matching both already exists.
     *
     * @param sourceId the catalog source the model came from.
     * @param sourceUrl optional URL stored with the acceptance.
     * @return the epoch-millis timestamp recorded.
     */
    suspend fun accept(
        modelId: String,
        license: ModelLicense,
        sourceId: String,
        sourceUrl: String? = null,
    ): Long {
        // Taken before locking and returned even when an earlier acceptance exists, so it can
        // differ from the stored timestamp.
        val now = this.now()
        if (license == ModelLicense.UNKNOWN) return now
        mutex.withLock {
            val acceptances = load()
            val already = acceptances.any { it.modelId == modelId && it.license == license.name }
            if (!already) {
                acceptances.add(
                    LicenseAcceptance(
                        modelId,
                        license.name,
                        now,
                        sourceId,
                        sourceUrl,
                    ),
                )
                // Written only when something changed. The whole list overwrites the file, so the
                // contents of an unreadable file are replaced.
                persist(acceptances)
            }
        }
        return now
    }

    private suspend fun load(): MutableList<LicenseAcceptance> {
        cache?.let { return it }
        val loaded = runCatching { fileSystem.readFile(filePath) }
            .getOrNull()
            ?.takeIf { it.isNotBlank() }
            ?.let { raw ->
                runCatching { json.decodeFromString<MutableList<LicenseAcceptance>>(raw) }
                    .getOrElse {
                        Logger.w(TAG, "license-acceptances.json is unreadable; starting a fresh in-memory record")
                        mutableListOf()
                    }
            }
            ?: mutableListOf()
        cache = loaded
        return loaded
    }

    // Failures are only logged. The acceptance stays in the cache and counts for the rest of this
    // process.
    private suspend fun persist(acceptances: List<LicenseAcceptance>) {
        runCatching {
            val encoded = json.encodeToString<List<LicenseAcceptance>>(acceptances)
            fileSystem.writeFile(filePath, encoded)
        }.onFailure { err ->
            Logger.w(TAG, "could not persist license acceptances: ${err.message}")
        }
    }

    private companion object {
        const val TAG = "LicenseAcceptanceStore"
    }
}
