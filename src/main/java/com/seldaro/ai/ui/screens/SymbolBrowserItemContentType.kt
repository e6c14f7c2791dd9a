package com.seldaro.ai.ui.screens

// No content type is set for these items.
private class SymbolBrowserItemContentType<T>(private val items: List<T>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The lookup still fails for an index outside items, like the key function.
        items[index]
        return null
    }
}
