package com.seldaro.ai.ui.screens

private class ItemContentTypeAt(
    private val contentType: Function1<*, Any?>,
    private val items: List<*>,
) : Function1<Int, Any?> {
    /**
     * Unchecked cast: contentType must accept the elements of items. A bad index throws.
     */
    override fun invoke(i: Int) = (contentType as Function1<Any?, Any?>).invoke(items[i])
}
