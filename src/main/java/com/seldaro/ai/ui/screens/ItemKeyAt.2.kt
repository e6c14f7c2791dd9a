package com.seldaro.ai.ui.screens

private class ItemKeyAt(
    private val key: Function1<*, Any?>,
    private val items: List<*>,
) : Function1<Int, Any?> {
    /**
     * Unchecked cast: key must accept the elements of items. An out-of-range i throws.
     */
    override fun invoke(i: Int) = (key as Function1<Any?, Any?>).invoke(items[i])
}
