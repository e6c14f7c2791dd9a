/*
 * Calls AutoRouter.decide with a prompt, a number, a routing policy and a provider-health map,
 * then checks the provider id and rationale it returns. A separate test sets the org lock on the
 * router before deciding.
 */
package com.seldaro.ai.ai

import com.seldaro.ai.ai.routing.AutoRouter
import com.seldaro.ai.ai.routing.RoutingPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class AutoRouterTest {
    private val router = AutoRouter()

    @Test
    fun `routes by policy, task signals and provider health`() {
        val hard = router.decide("refactor the architecture across the codebase", 0, RoutingPolicy.LOCAL_PREFERRED, emptyMap())
        assertEquals(AutoRouter.PROVIDER_SELDARO_HOSTED, hard.providerId)
        assertTrue(hard.rationale.startsWith("Escalated to cloud"))

        // The Seldaro local provider is marked unhealthy (false), so a trivial task under
        // LOCAL_PREFERRED is expected to land on Ollama instead.
        val trivial = router.decide("fix the typo", 0, RoutingPolicy.LOCAL_PREFERRED, mapOf(AutoRouter.PROVIDER_SELDARO_LOCAL to false))
        assertEquals(AutoRouter.PROVIDER_OLLAMA, trivial.providerId)

        val light = router.decide("rename this", 0, RoutingPolicy.CLOUD_PREFERRED, emptyMap())
        assertEquals(AutoRouter.PROVIDER_GROQ, light.providerId)

        assertEquals(AutoRouter.OFF_SENTINEL_PROVIDER, router.decide("x", 0, RoutingPolicy.OFF, emptyMap()).providerId)
        // Marking all three local ids false leaves LOCAL_ONLY with no candidate. The router is
        // expected to return the NO_HEALTHY_PROVIDER id rather than throw.
        val down = listOf(AutoRouter.PROVIDER_SELDARO_LOCAL, AutoRouter.PROVIDER_OLLAMA, AutoRouter.PROVIDER_LOCAL_ML).associateWith { false }
        assertEquals(AutoRouter.NO_HEALTHY_PROVIDER, router.decide("hi", 0, RoutingPolicy.LOCAL_ONLY, down).providerId)
    }

    @Test
    fun `an org lock forces the local lane`() {
        // JUnit builds a new test instance for each method, so this lock does not reach the router
        // in the other test.
        router.setOrgLocked(true)
        // Neither CLOUD_ONLY, a hard prompt nor 20,000 as the second argument overrides the lock.
        val decision = router.decide("refactor everything", 20_000, RoutingPolicy.CLOUD_ONLY, emptyMap())
        assertEquals(AutoRouter.PROVIDER_SELDARO_LOCAL, decision.providerId)
        assertTrue(decision.rationale.contains("organization"))
    }
}
