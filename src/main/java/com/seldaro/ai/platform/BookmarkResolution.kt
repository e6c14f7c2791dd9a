/*
 * Holds a resolved path plus a staleness flag that defaults to false.
 */
package com.seldaro.ai.platform

data class BookmarkResolution(
    val path: String,
    val isStale: Boolean = false,
)
