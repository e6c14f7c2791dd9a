/*
 * Turns a list index into an item key by applying key to the FileListResult there.
 */
package com.seldaro.ai.ui.screens

import com.seldaro.ai.model.FileListResult

private class DependencyViewItemKey(
    val key: (FileListResult) -> Any,
    val items: List<FileListResult>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items.get(index)) }
}
