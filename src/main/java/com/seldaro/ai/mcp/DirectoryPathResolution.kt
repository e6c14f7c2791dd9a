package com.seldaro.ai.mcp

/**
 * Result of resolving a requested directory path against the indexed directories.
 */
sealed interface DirectoryPathResolution {
    data class Resolved(val path: String) : DirectoryPathResolution
    data class NotFound(val requested: String, val indexedNames: List<String>) : DirectoryPathResolution
    data class Ambiguous(val indexedNames: List<String>) : DirectoryPathResolution
    /**
     * Distinct from NotFound: there are no indexed directories to match against at all.
     */
    data object NoneIndexed : DirectoryPathResolution
}
