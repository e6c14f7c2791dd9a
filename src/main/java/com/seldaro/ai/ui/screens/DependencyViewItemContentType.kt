/*
 * Turns a list index into a content type by applying contentType to the FileListResult at that
 * index.
 */
package com.seldaro.ai.ui.screens

import com.seldaro.ai.model.FileListResult

private class DependencyViewItemContentType(
    val contentType: (FileListResult) -> Any?,
    val items: List<FileListResult>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items.get(index))}
}
