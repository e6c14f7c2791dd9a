package com.seldaro.ai.ui.screens

/**
 * Maps a list index to the content type of the item at that index.
 */
class CodeBrowserItemsContentType(
    private val contentType: (kotlin.Any?) -> kotlin.Any?,
    private val items: List<kotlin.Any?>
) : (Int) -> kotlin.Any? {
    /**
     * An index outside items throws. The contentType lambda receives the item, not its index.
     */
    override fun invoke(index: Int): Any? = this.contentType.invoke(this.items[index])
}
