/*
 * Adapts an item-based content-type function to a lookup by index into items.
 */
package com.seldaro.ai.ui.screens.editor

private class SymbolItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
