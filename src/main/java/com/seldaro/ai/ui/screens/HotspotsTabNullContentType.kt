/*
 * A content-type function that returns null for every hotspot, so no row gets a distinct type.
 */
package com.seldaro.ai.ui.screens

import com.seldaro.ai.indexer.FileHotspot

private object HotspotsTabNullContentType : (FileHotspot) -> Nothing? {
    override fun invoke(item: FileHotspot): Nothing? {
        return null
    }
}
