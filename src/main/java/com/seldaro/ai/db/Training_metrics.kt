/*
 * Immutable metric record for one step of a job attempt; every measurement, such as loss or lr, is
 * nullable.
 */
package com.seldaro.ai.db

data class Training_metrics(
    val id: Long,
    val jobId: String,
    val attempt: Long,
    val step: Long,
    val kind: String,
    val loss: Double?,
    val lr: Double?,
    val gradNorm: Double?,
    val tokensSeen: Long?,
    val tokPerSec: Double?,
    val peakMemBytes: Long?,
    val createdAt: Long,
)
