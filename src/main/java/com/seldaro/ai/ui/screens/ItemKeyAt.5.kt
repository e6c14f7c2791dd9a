package com.seldaro.ai.ui.screens

private class ItemKeyAt(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) {
    /**
     * Maps an index to its item's key; an out-of-range index throws.
     */
    operator fun invoke(i: Int): Any = key(items[i])
}
