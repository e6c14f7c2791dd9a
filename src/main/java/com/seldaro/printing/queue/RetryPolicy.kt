package com.seldaro.printing.queue

/**
 * How many times a Failed job may be moved back to Pending by [PrintQueue.retry].
 */
data class RetryPolicy(val maxRetries: Int) {
    /** A job that has already been retried [retryCount] times may be retried again. */
    fun isRetryable(retryCount: Int): Boolean = retryCount < maxRetries

    companion object {
        /** Three retries after the first attempt. */
        val default: RetryPolicy = RetryPolicy(maxRetries = 3)
    }
}
