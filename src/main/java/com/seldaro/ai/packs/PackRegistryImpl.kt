/*
 * Keeps the pack list in a MutableStateFlow seeded with the builtin packs, so list, get and
 * collectors of packs all read the same current list. loadUserPacks decodes each .json file in a
 * directory into a manifest, skips packs with a blank id or displayName, drops tools lacking the
 * domain prefix, and registers the rest. It also records the directory and file system, so reload
 * can reset to the builtins and read them again; until loadUserPacks has run, reload only resets.
 */
package com.seldaro.ai.packs

import com.seldaro.ai.platform.FileSystem
import com.seldaro.ai.platform.Logger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

private const val TAG = "PackRegistry"

class PackRegistryImpl : PackRegistry {

    private val _packs = MutableStateFlow(builtinPacks())
    override val packs: StateFlow<List<DomainPackManifest>> = _packs.asStateFlow()

    // Last parameters passed to loadUserPacks, so reload() can re-read the same
    // packsDir without the caller needing to repeat them.
    private var lastPacksDir: String? = null
    private var lastFileSystem: FileSystem? = null

    /**
     * ignoreUnknownKeys and isLenient let manifests with extra fields or relaxed syntax decode
     * instead of being skipped as malformed.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    override fun list(): List<DomainPackManifest> = _packs.value

    override fun get(id: String): DomainPackManifest? =
        _packs.value.firstOrNull { it.id == id }

    /**
     * Filtering by id then appending keeps ids unique but moves a replaced pack to the end, e.g.
     * [a, b] plus a new a gives [b, a]; each call emits a new list to collectors.
     */
    override fun register(manifest: DomainPackManifest) {
        // Replace if an id already exists, otherwise append.
        _packs.value = _packs.value.filterNot { it.id == manifest.id } + manifest
    }

    override suspend fun loadUserPacks(packsDir: String, fileSystem: FileSystem) {
        // Stored before listing, so reload retries this directory even when the listing below
        // fails.
        lastPacksDir = packsDir
        lastFileSystem = fileSystem

        val entries = try {
            fileSystem.listDirectory(packsDir)
        } catch (e: Exception) {
            // A missing directory is not treated as an error.
            Logger.i(TAG, "No user packs directory at $packsDir (${e.message})")
            return
        }

        entries
            .filter { !it.isDirectory && it.name.endsWith(".json") }
            .forEach { entry ->
                val content = try {
                    fileSystem.readFile(entry.path)
                } catch (e: Exception) {
                    Logger.e(TAG, "Skipping unreadable pack file ${entry.path}: ${e.message}")
                    return@forEach
                }

                // A null read is skipped without any log message.
                if (content == null) return@forEach

                val manifest = try {
                    json.decodeFromString<DomainPackManifest>(content)
                } catch (e: Exception) {
                    Logger.e(TAG, "Skipping malformed pack file ${entry.path}: ${e.message}")
                    return@forEach
                }

                // Guard common manifest mistakes:
                //  1. blank id/displayName — the pack is skipped
                //  2. a tool whose name is not prefixed by `<domain>_` — the tool
                //     is dropped, the rest of the pack is kept
                when {
                    manifest.id.isBlank() || manifest.displayName.isBlank() -> Logger.e(
                        TAG, "Skipping pack file ${entry.path}: id/displayName must be non-blank"
                    )
                    else -> {
                        val domain = manifest.domain
                        // With domain "shop", "shop_search" is kept while "search" and
                        // "shopsearch" are dropped; the prefix comes from domain, not id.
                        val (namespaced, misnamespaced) = manifest.tools.partition {
                            it.name.startsWith("${domain}_")
                        }
                        if (misnamespaced.isNotEmpty()) {
                            Logger.e(
                                TAG,
                                "Pack '${manifest.id}' (${entry.path}): dropped ${misnamespaced.size} " +
                                    "tool(s) not namespaced '${domain}_*': " +
                                    misnamespaced.joinToString(", ") { it.name }
                            )
                        }
                        register(manifest.copy(tools = namespaced))
                    }
                }
            }
    }

    override suspend fun reload() {
        // Resetting first drops user packs whose files are gone; collectors may briefly see only
        // the builtins before user packs are registered again one by one.
        _packs.value = builtinPacks()
        val dir = lastPacksDir ?: return
        val fs = lastFileSystem ?: return
        loadUserPacks(dir, fs)
    }
}
