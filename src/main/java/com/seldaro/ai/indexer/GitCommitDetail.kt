/*
 * Commit with body, changed file paths and diff; diff stays empty when fetching it fails.
 */
package com.seldaro.ai.indexer

data class GitCommitDetail(
    val hash: String,
    val subject: String,
    val body: String,
    val authorName: String,
    val authorEmail: String,
    val timestamp: Long,
    val files: List<String>,
    val diff: String,
)
