package com.seldaro.ai.ui.screens.models

// Maps a list index to the key of the item at that index.
private class KeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Index must lie within items; Compose lazy lists require unique keys.
     */
    override fun invoke(i: Int): Any? = key(items[i])
}
