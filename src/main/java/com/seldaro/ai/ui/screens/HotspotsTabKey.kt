/*
 * Turns a per-hotspot key function into an index-based lookup over the given list.
 */
package com.seldaro.ai.ui.screens

import com.seldaro.ai.indexer.FileHotspot

private class HotspotsTabKey(
    private val key: (FileHotspot) -> Any,
    private val items: List<FileHotspot>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
