package com.seldaro.ai.ui.screens

/**
 * Index-based counterpart of contentType, reading the item at that position.
 */
class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Index must be within items, or items[it] throws.
     */
    override fun invoke(it: Int): Any? = contentType(items[it])
}
