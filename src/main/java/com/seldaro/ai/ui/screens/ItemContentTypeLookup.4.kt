package com.seldaro.ai.ui.screens

import com.seldaro.ai.db.KgEntity

// Maps an item index to the content type of the item at that index.
class ItemContentTypeLookup(
    private val contentType: (KgEntity) -> Any?,
    private val items: List<KgEntity>,
) : (Int) -> Any? {
    /**
     * i must be a valid index into items, or the list access throws.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
