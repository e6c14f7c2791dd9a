package com.seldaro.ai.ui.screens

@Suppress("unused")
private class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Applies contentType to the item at index; index must be in range.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
