/*
 * Suspending retrieve variant: awaits retrieveAsync in the caller's coroutine, then gives onResult
 * the decoded response, or null when the call failed.
 */
package com.seldaro.business.feature.business.network

import com.seldaro.core.feature.business.business.network.RetrieveBusinessRequest
import com.seldaro.core.feature.business.business.network.RetrieveBusinessResponse

internal suspend fun BusinessNetwork.retrieve(
    request: RetrieveBusinessRequest,
    onResult: (RetrieveBusinessResponse?) -> Unit
) {
    val result = retrieveAsync(request)
    onResult(result.getOrNull())
}
