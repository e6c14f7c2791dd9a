/*
 * Declares the size calls of the inventory feature, four suspend functions that each hand a
 * nullable response to a callback.
 */
package com.seldaro.commerce.feature.inventory.network.size

import com.seldaro.core.feature.inventory.network.DeleteSizeRequest
import com.seldaro.core.feature.inventory.network.DeleteSizeResponse
import com.seldaro.core.feature.inventory.size.network.CreateSizeRequest
import com.seldaro.core.feature.inventory.size.network.CreateSizeResponse
import com.seldaro.core.feature.inventory.size.network.RetrieveSizeRequest
import com.seldaro.core.feature.inventory.size.network.RetrieveSizeResponse
import com.seldaro.core.feature.inventory.size.network.UpdateSizeRequest
import com.seldaro.core.feature.inventory.size.network.UpdateSizeResponse

interface ISizeNetwork {

    /**
     * The signature does not say whether onResult runs before the suspend call returns, so callers
     * cannot rely on a fixed order between the two.
     */
    suspend fun create(request: CreateSizeRequest, onResult: (response: CreateSizeResponse?) -> Unit)
    suspend fun retrieve(request: RetrieveSizeRequest, onResult: (response: RetrieveSizeResponse?) -> Unit)
    suspend fun update(request: UpdateSizeRequest, onResult: (response: UpdateSizeResponse?) -> Unit)
    suspend fun delete(request: DeleteSizeRequest, onResult: (response: DeleteSizeResponse?) -> Unit)

}
