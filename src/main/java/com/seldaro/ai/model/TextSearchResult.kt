/*
 * Implements TextSearchResultEntity as a data class, pairing text content with full and relative
 * paths.
 */
package com.seldaro.ai.model

data class TextSearchResult(
    override val fullPath: String,
    override val relativePath: String,
    override val content: String,
) : TextSearchResultEntity
