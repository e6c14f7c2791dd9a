/*
 * Turns a per-item content-type function into a lookup by list index.
 */
package com.seldaro.communication.task.ui

internal class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
