package com.seldaro.ai.ui.screens.contextinspector

/** Maps a list index to the key of the item at that index. */
        internal class ItemKeyAt(val key: (Any) -> Any, val items: List<Any>) : (Int) -> Any { override fun invoke(index: Int) = key(items[index]) }
