/*
 * One git log commit; message is the subject only, and timestamp is Unix seconds, or 0 if
 * unparsable.
 */
package com.seldaro.ai.indexer

data class GitCommit(
    val hash: String,
    val authorName: String,
    val authorEmail: String,
    val timestamp: Long,
    val message: String,
)
