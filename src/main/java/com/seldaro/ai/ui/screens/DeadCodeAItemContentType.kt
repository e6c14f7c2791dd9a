/*
 * Turns a list index into a content type by applying contentType to the DeadCodeResult at that
 * index.
 */
package com.seldaro.ai.ui.screens

import com.seldaro.ai.model.DeadCodeResult

private class DeadCodeAItemContentType(
    val contentType: (DeadCodeResult) -> Any?,
    val items: List<DeadCodeResult>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items.get(index))}
}
