/*
 * Maps a list index to the content type of the item at that index.
 */
package com.seldaro.ai.ui.screens.contextinspector

internal class ItemContentTypeAt(val contentType: (Any) -> Any?, val items: List<Any>) : (Int) -> Any? { override fun invoke(index: Int) = contentType(items[index]) }
