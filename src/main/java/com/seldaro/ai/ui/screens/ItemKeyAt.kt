package com.seldaro.ai.ui.screens

class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Reads items by index, so an index outside its bounds throws before key runs.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
