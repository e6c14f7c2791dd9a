/*
 * Turns a key function of index and chunk into an index-only key lookup for a chunk list.
 */
package com.seldaro.ai.ui.screens

class ChunkBrowserChunkKey(
    private val key: (Int, com.seldaro.ai.model.CodeChunk) -> Any,
    private val items: List<com.seldaro.ai.model.CodeChunk>,
) : ((Int) -> Any) {

    override fun invoke(chunkIndex: Int): Any {
        return key(chunkIndex, items[chunkIndex])
    }
}
