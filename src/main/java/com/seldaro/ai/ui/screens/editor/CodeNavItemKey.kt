/*
 * Turns a per-item key function into a key lookup by list index.
 */
package com.seldaro.ai.ui.screens.editor

class CodeNavItemKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
