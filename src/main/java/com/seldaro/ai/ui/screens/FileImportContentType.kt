/*
 * Maps a list index to contentType applied to the item at that index.
 */
package com.seldaro.ai.ui.screens

private class FileImportContentType(
    val contentType: (Any?) -> Any?,
    val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
