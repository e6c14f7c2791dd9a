/*
 * Runs one check of all providers and publishes the result into Compose state. The busy flag is
 * set while the check runs, and any failure other than cancellation leaves an empty map.
 */
package com.seldaro.ai

import androidx.compose.runtime.MutableState

import com.seldaro.ai.ai.AIProviderManager

import kotlin.coroutines.cancellation.CancellationException
import kotlin.time.Clock

internal class ProviderHealthCheck(
    private val manager: AIProviderManager?,
    private val healthChecking: MutableState<Boolean>,
    private val providerHealth: MutableState<Map<String, Boolean>>,
    private val lastCheckMs: MutableState<Long>,
) {
    suspend operator fun invoke() {
        // With no manager, no state is touched, not even the timestamp.
        manager ?: return
        healthChecking.value = true
        try {
            val health = manager.checkAllProviders()
            providerHealth.value = health
        } catch (e: CancellationException) {
            // Cancellation is rethrown, but the finally block still stamps the time and clears the
            // busy flag.
            throw e
        } catch (_: Throwable) {
            providerHealth.value = emptyMap()
        } finally {
            lastCheckMs.value = Clock.System.now().toEpochMilliseconds()
            healthChecking.value = false
        }
    }
}
