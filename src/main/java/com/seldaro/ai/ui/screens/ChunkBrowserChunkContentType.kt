/*
 * Supplies a null content type for every chunk index after indexing the list.
 */
package com.seldaro.ai.ui.screens

class ChunkBrowserChunkContentType(
    private val items: List<com.seldaro.ai.model.CodeChunk>,
) : ((Int) -> Any?) {

    override fun invoke(it: Int): Any? {
        items[it]
        return null
    }
}
