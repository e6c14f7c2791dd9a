package com.seldaro.ai.policy

import com.seldaro.ai.auth.Subscription

/**
 * Pick a quota source: prefer a positive organization allowance from a successful entitlements read,
 * otherwise fall back to hosted subscription usage. Returns UNKNOWN when neither is available.
 */
public fun reconcileTokenQuota(
    entitlements: EntitlementSummary?,
    entitlementsFetched: Boolean,
    subscription: Subscription? = null,
): TokenQuotaStatus {
    // A fetched summary with a zero allowance is ignored and falls through to the subscription.
    if (entitlementsFetched && entitlements != null && entitlements.aiMonthlyTokens > 0L) {
        return TokenQuotaStatus(
            entitlements.tokensUsedThisMonth,
            entitlements.aiMonthlyTokens,
            TokenQuotaSource.OrgEntitlement,
        )
    }
    // Zero usage skips the subscription, so an unused allowance reports UNKNOWN rather than 0
    // used.
    if (subscription != null && subscription.monthlyTokenAllowance > 0L &&
        subscription.tokensUsedThisMonth > 0L
    ) {
        return TokenQuotaStatus(
            subscription.tokensUsedThisMonth,
            subscription.monthlyTokenAllowance,
            TokenQuotaSource.HostedSubscription,
        )
    }
    return TokenQuotaStatus.UNKNOWN
}
