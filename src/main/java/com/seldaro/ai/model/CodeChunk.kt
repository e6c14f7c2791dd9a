/*
 * Holds one stored chunk of a file, linked by ids to its file and, optionally, a symbol and a
 * parent chunk.
 */
package com.seldaro.ai.model

data class CodeChunk(
    override val id: Long = 0,
    val fileId: Long,
    val symbolId: Long? = null,
    val kind: String,
    val name: String? = null,
    val startLine: Int,
    val endLine: Int,
    val content: String,
    val parentChunkId: Long? = null
): Identifiable
