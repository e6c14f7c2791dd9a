package com.seldaro.ai.auth

import kotlinx.serialization.Serializable
import kotlin.time.Instant

/**
 * Current subscription state for the signed-in user.
 *
 * Only the Free tier counts as over its limit once `tokensUsedThisMonth`
 * reaches `monthlyTokenAllowance`.
 */
@Serializable
data class Subscription(
    val tier: SubscriptionTier,
    val monthlyTokenAllowance: Long,
    val tokensUsedThisMonth: Long,
    @Serializable(with = NullableInstantSerializer::class)
    val renewsAt: Instant? = null,
    val stripeCustomerId: String? = null,
) {
    /**
     * Clamped so overuse never goes negative: allowance 100_000 with 120_000 used gives 0, not
     * -20_000.
     */
    val remainingTokens: Long
        get() = (monthlyTokenAllowance - tokensUsedThisMonth).coerceAtLeast(0)

    /**
     * Paid tiers are never over limit whatever their usage. UNKNOWN, with allowance 0, counts as
     * over limit at once because 0 >= 0.
     */
    val isOverLimit: Boolean
        get() = tokensUsedThisMonth >= monthlyTokenAllowance && tier == SubscriptionTier.FREE

    companion object {
        /** Sign-out / never-loaded placeholder. */
        val UNKNOWN: Subscription =
            Subscription(
                tier = SubscriptionTier.FREE,
                monthlyTokenAllowance = 0,
                tokensUsedThisMonth = 0,
            )

        /** Default Free-tier placeholder with a 100K monthly token allowance. */
        val Free: Subscription =
            Subscription(
                tier = SubscriptionTier.FREE,
                monthlyTokenAllowance = 100_000,
                tokensUsedThisMonth = 0,
            )

        /**
         * Alias of Free: the same instance, not a separate copy.
         */
        val FREE_DEFAULT: Subscription = Free
    }
}
