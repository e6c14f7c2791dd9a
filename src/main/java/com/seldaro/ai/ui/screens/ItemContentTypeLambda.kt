/*
 * Adapts a per-item content-type function so it takes a position in items.
 */
package com.seldaro.ai.ui.screens

internal class ItemContentTypeLambda(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
