/*
 * Maps a list index to contentType's result for that item, possibly null.
 */
package com.seldaro.ai.ui.screens

internal class DependenciesAltItemType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
