package com.seldaro.ai.mcp

/**
 * Result of resolving a requested directory to an indexed directory id.
 */
sealed interface DirectoryResolution {
    data class Resolved(val directoryId: Long) : DirectoryResolution
    data class NotFound(val requested: String, val indexedNames: List<String>) : DirectoryResolution
    /**
     * No directory was requested, unlike NotFound, where a request matched nothing.
     */
    data object NotRequested : DirectoryResolution
}
