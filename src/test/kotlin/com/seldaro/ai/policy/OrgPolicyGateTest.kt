package com.seldaro.ai.policy

import com.seldaro.ai.auth.Subscription
import com.seldaro.ai.auth.SubscriptionTier
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The org policy's provider/model gates and the token-quota gate the app blocks on. */
class OrgPolicyGateTest {
    @Test
    fun localOnlyAndAllowlistsGateProvidersAndModels() {
        // Local-only admits only keyless local engines, and still honours the allowlist.
        assertTrue(OrgPolicyGate.permitsProvider(null, localOnly = true, providerId = "ollama", requiresApiKey = false))
        assertFalse(OrgPolicyGate.permitsProvider(null, localOnly = true, providerId = "openai", requiresApiKey = true))
        assertFalse(OrgPolicyGate.permitsProvider(listOf("openai"), localOnly = true, providerId = "ollama", requiresApiKey = false))
        // A null allowlist permits everything, an empty one nothing.
        assertTrue(OrgPolicyGate.permitsProvider(null, localOnly = false, providerId = "claude", requiresApiKey = true))
        assertFalse(OrgPolicyGate.permitsProvider(emptyList(), localOnly = false, providerId = "claude", requiresApiKey = true))
        assertNull(OrgPolicyGate.denialReason(listOf("claude"), false, "claude", true))
        assertTrue(OrgPolicyGate.denialReason(emptyList(), false, "claude", true)!!.endsWith("Allowed: none."))
        assertNull(OrgPolicyGate.modelDenialReason(null, "gpt-4o"))
        assertNotNull(OrgPolicyGate.modelDenialReason(listOf("gpt-4o-mini"), "gpt-4o"))
    }

    @Test
    fun quotaPrefersOrgAllowanceAndIsExhaustedOnlyFromAKnownSource() {
        val used = Subscription(SubscriptionTier.FREE, monthlyTokenAllowance = 1_000, tokensUsedThisMonth = 1_000)
        val org = EntitlementSummary(aiMonthlyTokens = 10_000, tokensUsedThisMonth = 9_000)
        // A fetched org allowance wins over the hosted subscription.
        val fromOrg = reconcileTokenQuota(org, entitlementsFetched = true, subscription = used)
        assertEquals(TokenQuotaSource.OrgEntitlement, fromOrg.source)
        assertEquals(TokenBudgetLevel.Approaching, fromOrg.level)
        assertFalse(fromOrg.isExhausted)
        // Not fetched: the subscription's spent allowance blocks.
        val fromSub = reconcileTokenQuota(org, entitlementsFetched = false, subscription = used)
        assertEquals(TokenQuotaSource.HostedSubscription, fromSub.source)
        assertTrue(fromSub.isExhausted)
        // Nothing known never reads as exhausted.
        assertFalse(reconcileTokenQuota(null, entitlementsFetched = false).isExhausted)
    }
}
