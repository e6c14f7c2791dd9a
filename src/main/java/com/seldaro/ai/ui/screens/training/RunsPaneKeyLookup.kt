package com.seldaro.ai.ui.screens.training

/** Maps a list index to the key of the item at that index. */
private class RunsPaneKeyLookup(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? { override fun invoke(i: Int): Any? = key(items[i]) }
