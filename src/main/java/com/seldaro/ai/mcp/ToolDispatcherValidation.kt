package com.seldaro.ai.mcp

import com.seldaro.ai.platform.IndexedDirsVerdict
import com.seldaro.ai.platform.normalizePath
import com.seldaro.ai.platform.validateIndexedDirsPath

/**
 * Validation and result helpers for [ToolDispatcherImpl].
 */

internal val IDENTIFIER_REGEX = Regex("[A-Za-z_][A-Za-z0-9_]{0,127}")
/**
 * A filter is 1 to 256 letters, digits, '_', '.' or '*'.
 */
internal val TEST_FILTER_REGEX = Regex("[A-Za-z0-9_.*]{1,256}")

/** Allowed test runners. */
internal val ALLOWED_TEST_RUNNERS: Set<String> = setOf(
    "gradlew", "gradle", "mvn", "npm", "pnpm", "yarn",
    "pytest", "cargo", "go", "dotnet", "make",
)

/**
 * npm-style runners and the subcommands they may be given.
 */
internal val NPM_STYLE_TEST_RUNNERS: Set<String> = setOf("npm", "pnpm", "yarn")
internal val NPM_STYLE_ALLOWED_SUBCOMMANDS: Set<String> = setOf("test", "run")

/**
 * Runners whose only permitted subcommand is `test`.
 */
internal val TEST_ONLY_SUBCOMMAND_RUNNERS: Set<String> = setOf("cargo", "go", "dotnet")

internal fun ToolDispatcherImpl.textResult(text: String): ToolCallResult =
    ToolCallResult(listOf(ToolContent(text = text)))

internal fun ToolDispatcherImpl.errorResult(text: String): ToolCallResult =
    ToolCallResult(listOf(ToolContent(text = text)), isError = true)

/**
 * Map an optional `directory` arg (name OR path) to an indexed directory id.
 *
 * Returns
 *
 *  * [DirectoryResolution.NotRequested] when the arg is absent or blank
 *  * [DirectoryResolution.Resolved] with the indexed directory id when it maps
 *  * [DirectoryResolution.NotFound] (with [DirectoryResolution.NotFound.indexedNames]
 *    for the error message) otherwise
 *
 * Callers should treat [DirectoryResolution.NotFound] as deny.
 */
internal suspend fun ToolDispatcherImpl.resolveDirectory(directoryName: String?): DirectoryResolution {
    // A whitespace-only argument counts as absent.
    val requested = directoryName?.trim()
    if (requested.isNullOrEmpty()) return DirectoryResolution.NotRequested

    val allDirs = repository.fetchAllDirectories()
    val match = allDirs.firstOrNull {
        // The first directory in fetch order wins. It matches on a case-insensitive name or a path
        // suffix after either '/' or '\', so both separator styles resolve.
        it.name.equals(requested, ignoreCase = true) ||
        it.path.endsWith("/$requested") ||
        it.path.endsWith("\\$requested")
    } ?: return DirectoryResolution.NotFound(
        requested = requested,
        indexedNames = allDirs.map { it.name },
    )

    // After a match, re-fetch and ensure the directory id is still indexed.
    if (repository.fetchAllDirectories().none { it.id == match.id }) {
        // The directory disappeared between the two fetches. The message still lists names from
        // the first fetch.
        return DirectoryResolution.NotFound(
            requested = requested,
            indexedNames = allDirs.map { it.name },
        )
    }
    return DirectoryResolution.Resolved(match.id)
}

internal fun DirectoryResolution.NotFound.refusalText(): String {
    val names = if (indexedNames.isEmpty()) "" else
        " Indexed directories: ${indexedNames.sorted().joinToString(", ")}."
    // An empty name list means nothing is indexed, so the message says that instead of listing
    // names.
    return "Directory '$requested' is not indexed." + if (names.isEmpty()) " No directories are indexed yet." else names
}

/**
 * A null limit means 100, and the result is clamped to 1..1000. For example, 0 becomes 1 and 5000
 * becomes 1000.
 */
internal fun ToolDispatcherImpl.clampResultLimit(raw: Int?): Long =
    (raw ?: 100).coerceIn(1, 1000).toLong()

/**
 * Checks [path] against the indexed directories' paths via [validateIndexedDirsPath].
 *
 * @return null on success (the path resolves to a child of an indexed
 *         directory); a human-readable refusal message otherwise.
 */
internal suspend fun ToolDispatcherImpl.validateSafePath(path: String): String? =
    when (val verdict = validateIndexedDirsPath(path, repository.fetchAllDirectories().map { it.path })) {
        is IndexedDirsVerdict.Allowed -> null
        is IndexedDirsVerdict.Refused -> verdict.reason
    }

/**
 * Normalises [path] with the shared [normalizePath].
 */
internal fun ToolDispatcherImpl.normalisePath(path: String): String = normalizePath(path)
