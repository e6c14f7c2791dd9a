/*
 * Maps a list index to the content type computed for the item at that index.
 */
package com.seldaro.ai.ui.screens

class TriggersTabItemContentType(private val contentType: (Any?) -> Any?, private val items: List<*>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
