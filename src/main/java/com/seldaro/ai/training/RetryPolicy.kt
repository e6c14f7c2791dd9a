package com.seldaro.ai.training

/** Whether a failure code may be retried. */
enum class RetryPolicy { YES, WITH_CHECKPOINT, NO, NOT_APPLICABLE }
