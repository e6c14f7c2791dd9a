package com.seldaro.ai.policy

/** Where token quota values come from. */
public enum class TokenQuotaSource { OrgEntitlement, HostedSubscription, None }
