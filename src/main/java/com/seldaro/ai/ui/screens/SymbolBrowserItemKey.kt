/*
 * Builds a lazy-list key by passing each index and its item to key.
 */
package com.seldaro.ai.ui.screens

private class SymbolBrowserItemKey<T>(private val key: (Int, T) -> Any, private val items: List<T>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
