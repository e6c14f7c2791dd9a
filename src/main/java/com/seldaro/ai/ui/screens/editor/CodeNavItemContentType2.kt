/*
 * Maps a list index to the content type of the item at that index.
 */
package com.seldaro.ai.ui.screens.editor

class CodeNavItemContentType2<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
