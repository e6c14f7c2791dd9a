/*
 * Callback contract for the shipping-config operations: each call reports its outcome through
 * onResult instead of returning a value, and the implementation passes null for every failure.
 */
package com.seldaro.commerce.feature.shipping.network

import com.seldaro.core.feature.shipping.model.ShippingConfig
import com.seldaro.core.feature.shipping.network.CreateShippingConfigRequest
import com.seldaro.core.feature.shipping.network.RetrieveShippingConfigRequest
import com.seldaro.core.feature.shipping.network.UpdateShippingConfigRequest

interface IShippingConfigNetwork {
    fun create(request: CreateShippingConfigRequest, onResult: (ShippingConfig?) -> Unit)
    fun retrieve(request: RetrieveShippingConfigRequest, onResult: (ShippingConfig?) -> Unit)
    fun update(request: UpdateShippingConfigRequest, onResult: (ShippingConfig?) -> Unit)
    /**
     * Takes bare ids rather than a request object; the implementation builds the body itself.
     */
    fun delete(id: String, businessId: String, onResult: (ShippingConfig?) -> Unit)
}
