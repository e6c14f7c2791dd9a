/*
 * Turns an item key function into an index-based function over items.
 */
package com.seldaro.ai.ui.screens.editor

private class SymbolItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
