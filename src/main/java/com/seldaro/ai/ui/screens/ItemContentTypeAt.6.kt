package com.seldaro.ai.ui.screens

/**
 * Maps an index to its item's content type; out-of-range indexes throw.
 */
private class ItemContentTypeAt<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(index: Int): Any? = contentType(items[index] as T)
}
