package com.seldaro.ai.ui.screens

import kotlin.jvm.functions.Function1

/**
 * Turns an index into its item's content type; an out-of-range index throws.
 */
private class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int) = contentType(items[index])
}
