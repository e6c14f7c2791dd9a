/*
 * Turns a per-hotspot content-type function into an index-based lookup by reading the item at that
 * index.
 */
package com.seldaro.ai.ui.screens

import com.seldaro.ai.indexer.FileHotspot

private class HotspotsTabContentType(
    private val contentType: (FileHotspot) -> Any?,
    private val items: List<FileHotspot>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
