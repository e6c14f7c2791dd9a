package com.seldaro.ai.training.remote

/**
 * Tuning knobs for the remote training client.
 *
 * @param reconnectDelayMillis Fixed delay between stream reconnect attempts. Default `null`.
 * @param maxReconnectDelayMillis Upper bound for the delay between reconnect attempts.
 * @param maxConsecutiveFailures How many connection failures in a row the stream reader tolerates
 *   before giving up. Default 8.
 * @param requestTimeoutMillis Per-request HTTP timeout for unary calls.
 * @param validateTimeoutMillis Per-request timeout for validate calls.
 * @param inspectTimeoutMillis Per-request timeout for the inspection calls. Default 5.5 minutes.
 * @param uploadHashBufferLimitBytes Uploads at or under this size are buffered into memory.
 *   Default 64 MiB.
 */
data class RemoteTrainingOptions(
    val reconnectDelayMillis: Long? = null,
    val maxReconnectDelayMillis: Long = 30_000,
    val maxConsecutiveFailures: Int = 8,
    val requestTimeoutMillis: Long = 60_000,
    val validateTimeoutMillis: Long = 120_000,
    val inspectTimeoutMillis: Long = 330_000,
    val uploadHashBufferLimitBytes: Long = 64L * 1024 * 1024,
)
