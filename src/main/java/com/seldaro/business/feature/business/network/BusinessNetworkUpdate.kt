/*
 * Suspending update variant: awaits updateAsync in the caller's coroutine and gives onResult the
 * decoded response, or null on failure.
 */
package com.seldaro.business.feature.business.network

import com.seldaro.core.feature.business.business.network.UpdateBusinessRequest
import com.seldaro.core.feature.business.business.network.UpdateBusinessResponse

internal suspend fun BusinessNetwork.update(
    request: UpdateBusinessRequest,
    onResult: (UpdateBusinessResponse?) -> Unit
) {
    val result = updateAsync(request)
    onResult(result.getOrNull())
}
