package com.seldaro.ai.agent

/** A single diff chunk and the operations that produced it. */
data class DiffHunk(
    val index: Int,
    /** Indices of the operations owned by this hunk. */
    val opIndices: List<Int>,
    val removedLines: List<String>,
    val addedLines: List<String>,
)
