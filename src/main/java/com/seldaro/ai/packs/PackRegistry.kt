package com.seldaro.ai.packs

import com.seldaro.ai.platform.FileSystem
import kotlinx.coroutines.flow.StateFlow

/**
 * Built-in packs the registry starts with.
 */
fun builtinPacks(): List<DomainPackManifest> = listOf(
    commercePackManifest(),
    educationPackManifest()
)

/**
 * Registry of available domain packs.
 *
 * Holds pack metadata: what a pack is and what it declares
 * (permissions, tools, memory namespace).
 */
interface PackRegistry {
    /** Observe the current set of registered packs (re-emits after reload()). */
    val packs: StateFlow<List<DomainPackManifest>>

    // Returns the current snapshot; a later register or reload replaces the list instead of
    // changing this one.
    fun list(): List<DomainPackManifest>

    // Returns null when no registered pack has this id; ids are unique because register replaces
    // on a match.
    fun get(id: String): DomainPackManifest?

    fun register(manifest: DomainPackManifest)

    /**
     * Load all user-authored pack manifests from `packsDir` via the
     * [FileSystem] abstraction. Each `*.json` file there is a full
     * [DomainPackManifest]. Missing directories and malformed files are skipped
     * with a log message — never a crash.
     */
    suspend fun loadUserPacks(packsDir: String, fileSystem: FileSystem)

    /**
     * Rebuilds the registry from the builtin packs plus any user packs last
     * loaded via [loadUserPacks] (re-using the same `packsDir`/[FileSystem]).
     * Updates [packs] so observers refresh.
     */
    suspend fun reload()
}
