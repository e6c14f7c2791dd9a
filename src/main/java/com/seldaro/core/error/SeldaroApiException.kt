package com.seldaro.core.error

/**
 * Structured Seldaro API error.
 *
 * Branch on [code] for retry/recovery:
 *  - `auth.token_expired` / `auth.token_invalid` → re-authenticate, retry.
 *  - `server.internal`, `server.dependency_down`, `server.unready`,
 *    `request.rate_limited` → transient; safe to retry with exponential backoff.
 *  - anything else → not transient.
 */
public class SeldaroApiException(
    public val code: String,
    override val message: String? = null,
    public val httpStatus: Int? = null,
    public val details: Map<String, String>? = null,
    override val cause: Throwable? = null,
) : RuntimeException(message, cause) {

    /**
     * True when the error is worth retrying with backoff: infra/transient server problems
     * and rate-limiting.
     */
    public val isTransient: Boolean get() = code in TRANSIENT_CODES

    /**
     * True for the JWT expiry/validity errors that warrant a re-mint-and-retry.
     */
    public val requiresReauth: Boolean get() = code in REAUTH_CODES

    /**
     * details and cause are not included in this text.
     */
    override fun toString(): String =
        "SeldaroApiException(code=$code, http=$httpStatus, message=$message)"

    public companion object {
        /**
         * Codes must match exactly. Any code not listed, including the re-auth codes, counts as
         * non-transient, so retryTransient rethrows it at once.
         */
        private val TRANSIENT_CODES: Set<String> = setOf(
            "server.internal",
            "server.dependency_down",
            "server.unready",
            "request.rate_limited",
        )
        /**
         * These codes do not overlap with the transient ones, so retryTransient never retries
         * them. The caller has to re-authenticate.
         */
        private val REAUTH_CODES: Set<String> = setOf(
            "auth.token_expired",
            "auth.token_invalid",
        )
    }
}
