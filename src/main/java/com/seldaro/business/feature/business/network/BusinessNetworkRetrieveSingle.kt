/*
 * Suspending single-business retrieve: awaits retrieveSingleBusinessAsync in the caller's
 * coroutine and gives onResult the decoded response, or null on any failure, without the error.
 */
package com.seldaro.business.feature.business.network

import com.seldaro.core.feature.business.business.network.RetrieveSingleBusinessRequest
import com.seldaro.core.feature.business.business.network.RetrieveSingleBusinessResponse

internal suspend fun BusinessNetwork.retrieveSingleBusiness(
    request: RetrieveSingleBusinessRequest,
    onResult: (RetrieveSingleBusinessResponse?) -> Unit
) {
    val result = retrieveSingleBusinessAsync(request)
    onResult(result.getOrNull())
}
