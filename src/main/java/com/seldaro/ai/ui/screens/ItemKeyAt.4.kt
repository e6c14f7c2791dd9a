package com.seldaro.ai.ui.screens

internal class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The key lambda sees the element, not the index; out-of-range indexes throw.
     */
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
