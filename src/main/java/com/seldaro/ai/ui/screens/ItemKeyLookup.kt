package com.seldaro.ai.ui.screens

import kotlin.jvm.functions.Function1

/**
 * Turns an index into its item's key; an index outside items throws.
 */
private class ItemKeyLookup(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : Function1<Int, Any> {
    override fun invoke(i: Int) = key(items[i])
}
