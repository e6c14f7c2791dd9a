/*
 * Holds file path, content and relevance score; symbolName defaults to null.
 */
package com.seldaro.ai.engine

public data class ContextSnippet(
    val filePath: String,
    val content: String,
    val symbolName: String? = null,
    val relevanceScore: Float,
)
