package com.seldaro.ai.ui.screens.training

/** Maps a list index to the content type of the item at that index. */
private class RunsPaneContentTypeLookup(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? { override fun invoke(i: Int): Any? = contentType(items[i]) }
