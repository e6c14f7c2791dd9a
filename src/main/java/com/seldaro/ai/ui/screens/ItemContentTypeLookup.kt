package com.seldaro.ai.ui.screens

import kotlin.jvm.functions.Function1
import com.seldaro.ai.db.KgEntity

/**
 * Turns an index into its item's content type; an out-of-range index throws.
 */
private class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int) = contentType(items[index])

    // merge-pieces: class header in ItemContentTypeLookup.2.kt: @Suppress("unused") private class ItemContentTypeLookup(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any?

    /**
     * Applies contentType to the item at index; index must be in range.
     */

    // merge-pieces: class header in ItemContentTypeLookup.3.kt: class ItemContentTypeLookup(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any?
    /**
     * Index-based counterpart of contentType, reading the item at that position.
     */

    /**
     * Index must be within items, or items[it] throws.
     */

    // merge-pieces: class header in ItemContentTypeLookup.4.kt: class ItemContentTypeLookup(private val contentType: (KgEntity) -> Any?, private val items: List<KgEntity>) : (Int) -> Any?
    // Maps an item index to the content type of the item at that index.

    /**
     * i must be a valid index into items, or the list access throws.
     */
}
