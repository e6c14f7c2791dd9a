package com.seldaro.ai.ui.screens

import com.seldaro.ai.db.KgEntity

// Maps an item index to the key of the item at that index.
class ItemKeyLookup(
    private val key: (KgEntity) -> Any?,
    private val items: List<KgEntity>,
) : (Int) -> Any? {
    /**
     * i must be a valid index into items, or the list access throws.
     */
    override fun invoke(i: Int): Any? = key(items[i])
}
