/*
 * Read-only view of a piece of text content with its full and relative paths.
 */
package com.seldaro.ai.model

interface TextSearchResultEntity {
    val fullPath: String
    val relativePath: String
    val content: String
}
