package com.seldaro.ai.ui.screens.models

// Maps a list index to the content type of the item at that index.
private class ContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Index must lie within items, else the list lookup throws.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
