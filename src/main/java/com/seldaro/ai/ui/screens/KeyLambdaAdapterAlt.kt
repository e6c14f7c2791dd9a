/*
 * Maps an index to key applied to items at that index; out-of-range indices throw.
 */
package com.seldaro.ai.ui.screens

class KeyLambdaAdapterAlt(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any =
        key(items[index])
}
