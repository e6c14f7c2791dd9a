/*
 * Turns a per-item key function into a key lookup by list index.
 */
package com.seldaro.communication.task.ui

internal class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<*>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
