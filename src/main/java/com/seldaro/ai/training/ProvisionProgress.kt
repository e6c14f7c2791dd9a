package com.seldaro.ai.training

/**
 * Progress reported while provisioning.
 *
 *   * [Step] — discrete install phase
 *   * [Transfer] — amount transferred so far
 *   * [Warning] — non-fatal issue
 *   * [Done] — provisioning completed
 *   * [Failed] — provisioning failed
 */
sealed interface ProvisionProgress {

    data class Step(
        val name: String,
        val index: Int,
        val total: Int,
        val message: String? = null,
    ) : ProvisionProgress

    /**
     * total may be null, so a fraction cannot always be computed from done.
     */
    data class Transfer(
        val what: String,
        val done: Long,
        val total: Long?,
        val unit: String = "bytes",
    ) : ProvisionProgress

    data class Warning(val code: String, val message: String) : ProvisionProgress
    data class Done(val detail: String? = null) : ProvisionProgress
    /**
     * Unless passed explicitly, retryable is computed from FailureCodes for this code.
     */
    data class Failed(
        val code: String,
        val message: String,
        val retryable: Boolean = FailureCodes.retryable(code, false),
        val stderrTail: String? = null,
    ) : ProvisionProgress
}
