package com.seldaro.ai.db

/** A stored model test sample with its output and optional review. */
data class Model_test_samples(
    val id: Long,
    val modelId: String,
    val compareModelId: String?,
    val jobId: String?,
    val source: String,
    /** JSON-encoded prompt. */
    val promptJson: String,
    val output: String,
    val verdict: String?,
    val correction: String?,
    /** Where the sample was exported, null if not. */
    val exportedTo: String?,
    val createdAt: Long,
)
