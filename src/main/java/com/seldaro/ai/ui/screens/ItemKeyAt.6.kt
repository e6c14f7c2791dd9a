package com.seldaro.ai.ui.screens

/**
 * Maps a list index to its item's key; index must be within items.
 */
private class ItemKeyAt<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(index: Int): Any = key(items[index] as T)
}
