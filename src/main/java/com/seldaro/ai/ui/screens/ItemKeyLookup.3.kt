package com.seldaro.ai.ui.screens

/**
 * Turns a per-item key lambda into an index-based one over items.
 */
class ItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Index must be within items, or items[it] throws.
     */
    override fun invoke(it: Int): Any? = key(items[it])
}
