/*
 * Suspending create variant: runs createAsync in the caller's coroutine and gives onResult the
 * response, or null on any failure.
 */
package com.seldaro.business.feature.business.network

import com.seldaro.core.feature.business.business.network.CreateBusinessRequest
import com.seldaro.core.feature.business.business.network.CreateBusinessResponse

internal suspend fun BusinessNetwork.create(
    request: CreateBusinessRequest,
    onResult: (CreateBusinessResponse?) -> Unit
) {
    val result = createAsync(request)
    onResult(result.getOrNull())
}
