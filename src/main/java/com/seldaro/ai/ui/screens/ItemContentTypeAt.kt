package com.seldaro.ai.ui.screens

class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Reads items by index, so an index outside its bounds throws before contentType runs.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
