/*
 * Checks BillingViewModel against canned replies. Plans, subscription and checkout succeed and
 * fill their state flows. A cancel answered with status FAILED reports false and puts the server's
 * message into error. listPlans has already stored the plans by the time its callback runs.
 */
package com.seldaro.compute.feature.billing

import com.seldaro.compute.ComputeTestServer
import com.seldaro.compute.awaitCallback
import com.seldaro.compute.awaitValue
import com.seldaro.compute.feature.billing.model.CancelSubscriptionRequest
import com.seldaro.compute.feature.billing.model.CreateCheckoutSessionRequest
import com.seldaro.compute.feature.billing.model.RetrieveSubscriptionRequest
import com.seldaro.compute.feature.billing.viewModel.BillingViewModel
import com.seldaro.core.di.SeldaroKoin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class BillingViewModelTest {

    @Test
    fun plansSubscriptionCheckoutAndCancel() = ComputeTestServer { k, _ ->
        when (k) {
            "POST /api/compute/billing/plans" -> """{"status":"SUCCESS","payload":[{"planId":"pro","tier":"PRO"}]}"""
            "POST /api/compute/billing/subscription" -> """{"status":"SUCCESS","payload":{"subscriptionId":"s1","tier":"PRO"}}"""
            "POST /api/compute/billing/checkout" -> """{"status":"SUCCESS","checkoutUrl":"https://pay/s","sessionId":"cs"}"""
            "POST /api/compute/billing/cancel" -> """{"status":"FAILED","message":"already cancelled"}"""
            else -> null
        }
    }.use {
        val vm: BillingViewModel = SeldaroKoin.get()
        assertTrue(awaitCallback { vm.listPlans(it) })
        // The plans call takes no request object, and its payload array becomes allPlans.
        assertEquals("PRO", vm.allPlans.awaitValue { it.isNotEmpty() }[0].tier)
        assertTrue(awaitCallback { vm.retrieveSubscription(RetrieveSubscriptionRequest(), it) })
        // The subscription reply's payload becomes currentSubscription.
        assertEquals("s1", vm.currentSubscription.awaitValue { it != null }?.subscriptionId)
        assertTrue(awaitCallback { vm.createCheckoutSession(CreateCheckoutSessionRequest(planId = "pro"), it) })
        // The checkout URL is taken from the reply's top-level checkoutUrl field, not from a
        // payload.
        assertEquals("https://pay/s", vm.checkoutUrl.awaitValue { it != null })
        // Only a SUCCESS status cancels; anything else surfaces the server's message.
        assertFalse(awaitCallback { vm.cancelSubscription(CancelSubscriptionRequest("s1"), it) })
        // The FAILED reply's message field ends up in error, not a fixed text.
        assertEquals("already cancelled", vm.error.awaitValue { it != null })
    }

    @Test
    fun plansAreStoredWhenTheCallbackRuns() = ComputeTestServer { k, _ ->
        if (k == "POST /api/compute/billing/plans") """{"status":"SUCCESS","payload":[{"planId":"pro","tier":"PRO"}]}""" else null
    }.use {
        val vm: BillingViewModel = SeldaroKoin.get()
        // This reads allPlans.value inside the callback without waiting, so the assertion fails if
        // the plans are stored only after the callback is invoked.
        assertEquals(listOf("pro"), awaitCallback<List<String>> { done -> vm.listPlans { done(vm.allPlans.value.map { p -> p.planId }) } })
    }
}
