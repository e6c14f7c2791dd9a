/*
 * Maps a list index to the key computed for the item at that index, and an index outside the list
 * throws.
 */
package com.seldaro.ai.ui.screens

class TriggersTabItemKey(private val key: (Any?) -> Any?, private val items: List<*>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
