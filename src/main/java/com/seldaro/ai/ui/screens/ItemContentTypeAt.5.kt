package com.seldaro.ai.ui.screens

/**
 * Same index lookup as ItemKeyAt, but the content type may be null.
 */
@Suppress("unused", "UNCHECKED_CAST")
private class ItemContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) {
    operator fun invoke(i: Int): Any? = contentType(items[i])
}
