/*
 * Adapts a per-entry content-type function to the index-based form a lazy list expects, by looking
 * up each index in items.
 */
package com.seldaro.ai.ui.screens

import com.seldaro.ai.model.FileStructureEntry

class CodeBrowserStructureContentType(
    private val contentType: (FileStructureEntry) -> Any?,
    private val items: List<FileStructureEntry>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int) = contentType(items[index])
}
