package com.seldaro.ai.ui.screens

/**
 * Maps a list index to the key of the item at that index.
 */
class CodeBrowserItemsKey(
    private val key: (kotlin.Any?) -> kotlin.Any?,
    private val items: List<kotlin.Any?>
) : (Int) -> kotlin.Any? {
    /**
     * An index outside items throws. The key lambda receives the item, not its index.
     */
    override fun invoke(index: Int): Any? = this.key.invoke(this.items[index])
}
