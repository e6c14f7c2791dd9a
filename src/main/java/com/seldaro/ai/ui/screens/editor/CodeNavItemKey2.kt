/*
 * Maps a list index to the key of the item at that index.
 */
package com.seldaro.ai.ui.screens.editor

class CodeNavItemKey2<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
