package com.seldaro.ai.ui.screens

@Suppress("unused")
private class ItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Index must lie within items, else the list lookup throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
