package com.seldaro.ai.ui.screens

import kotlin.jvm.functions.Function1
import com.seldaro.ai.db.KgEntity

/**
 * Turns an index into its item's key; an index outside items throws.
 */
private class ItemKeyLookup(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : Function1<Int, Any> {
    override fun invoke(i: Int) = key(items[i])

    // merge-pieces: class header in ItemKeyLookup.2.kt: @Suppress("unused") private class ItemKeyLookup(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any?

    /**
     * Index must lie within items, else the list lookup throws.
     */

    // merge-pieces: class header in ItemKeyLookup.3.kt: class ItemKeyLookup(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any?
    /**
     * Turns a per-item key lambda into an index-based one over items.
     */

    /**
     * Index must be within items, or items[it] throws.
     */

    // merge-pieces: class header in ItemKeyLookup.4.kt: class ItemKeyLookup(private val key: (KgEntity) -> Any?, private val items: List<KgEntity>) : (Int) -> Any?
    // Maps an item index to the key of the item at that index.

    /**
     * i must be a valid index into items, or the list access throws.
     */
}
