/*
 * Adapts an item-to-content-type function into an index lookup over items; indices outside items
 * throw.
 */
package com.seldaro.ai.ui.screens

class ContentTypeLambdaAdapter(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
