/*
 * Adapts a per-item key function so it takes a position in items.
 */
package com.seldaro.ai.ui.screens

internal class ItemKeyLambda(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
