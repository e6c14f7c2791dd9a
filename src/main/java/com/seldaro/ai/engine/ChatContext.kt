/*
 * Bundles file name, optional language and selection, in-scope symbols and imports.
 */
package com.seldaro.ai.engine

public data class ChatContext(
    val fileLanguage: String?,
    val fileName: String,
    val symbolsInScope: List<String>,
    val selectedCode: String?,
    val imports: List<String>,
)
