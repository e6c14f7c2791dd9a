package com.seldaro.ai.ui.screens

internal class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The lambda sees the element, not the index; out-of-range indexes throw.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
