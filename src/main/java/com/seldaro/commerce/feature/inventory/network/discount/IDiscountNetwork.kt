/*
 * Declares the discount calls as suspend functions that report through a callback rather than a
 * return value; the interface is internal, so only code in the same module can implement or call
 * it.
 */
package com.seldaro.commerce.feature.inventory.network.discount

import com.seldaro.core.feature.inventory.discount.network.CreateDiscountRequest
import com.seldaro.core.feature.inventory.discount.network.CreateDiscountResponse
import com.seldaro.core.feature.inventory.discount.network.RetrieveDiscountRequest
import com.seldaro.core.feature.inventory.discount.network.RetrieveDiscountResponse
import com.seldaro.core.feature.inventory.discount.network.UpdateDiscountRequest
import com.seldaro.core.feature.inventory.discount.network.UpdateDiscountResponse
import com.seldaro.core.feature.inventory.network.DeleteDiscountRequest
import com.seldaro.core.feature.inventory.network.DeleteDiscountResponse

internal interface IDiscountNetwork {
    /**
     * Requests are non-null here, but the response passed to the callback may be null, which a
     * caller must handle before reading it.
     */
    suspend fun create(request: CreateDiscountRequest, onResult: (response: CreateDiscountResponse?) -> Unit)
    suspend fun retrieve(request: RetrieveDiscountRequest, onResult: (response: RetrieveDiscountResponse?) -> Unit)
    suspend fun update(request: UpdateDiscountRequest, onResult: (response: UpdateDiscountResponse?) -> Unit)
    suspend fun delete(request: DeleteDiscountRequest, onResult: (response: DeleteDiscountResponse?) -> Unit)
}
