/*
 * Turns a list index into an item key by applying key to the DeadCodeResult there.
 */
package com.seldaro.ai.ui.screens

import com.seldaro.ai.model.DeadCodeResult

private class DeadCodeAItemKey(
    val key: (DeadCodeResult) -> Any,
    val items: List<DeadCodeResult>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items.get(index)) }
}
