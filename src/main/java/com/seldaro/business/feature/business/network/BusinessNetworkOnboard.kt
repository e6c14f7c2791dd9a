/*
 * Suspending onboard variant: runs onboardAsync in the caller's coroutine and gives onResult the
 * response, or null on any failure.
 */
package com.seldaro.business.feature.business.network

import com.seldaro.core.feature.business.business.network.CreateBusinessRequest
import com.seldaro.core.feature.business.business.network.OnboardingResponse

internal suspend fun BusinessNetwork.onboard(
    request: CreateBusinessRequest,
    onResult: (OnboardingResponse?) -> Unit
) {
    val result = onboardAsync(request)
    onResult(result.getOrNull())
}
