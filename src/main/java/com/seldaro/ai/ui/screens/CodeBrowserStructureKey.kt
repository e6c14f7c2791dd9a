/*
 * Turns a per-entry key function into an index-based key lookup over items, for use as lazy list
 * keys.
 */
package com.seldaro.ai.ui.screens

import com.seldaro.ai.model.FileStructureEntry

class CodeBrowserStructureKey(
    private val key: (FileStructureEntry) -> Any,
    private val items: List<FileStructureEntry>,
) : (Int) -> Any {
    override operator fun invoke(index: Int) = key(items[index])
}
