/*
 * Declares gateway configuration calls for create, update, test, retrieve and delete, each
 * delivering a nullable response through a callback rather than a return value.
 */
package com.seldaro.commerce.feature.payment.config.network

import com.seldaro.core.feature.payment.config.network.CreatePaymentGatewayConfigRequest
import com.seldaro.core.feature.payment.config.network.PaymentGatewayConfigListResponse
import com.seldaro.core.feature.payment.config.network.PaymentGatewayConfigResponse
import com.seldaro.core.feature.payment.config.network.UpdatePaymentGatewayConfigRequest

interface IPaymentGatewayConfigNetwork {
    /**
     * Create and update, like test and delete, yield a single config response; only retrieve
     * yields a list.
     */
    fun create(request: CreatePaymentGatewayConfigRequest, onResult: (PaymentGatewayConfigResponse?) -> Unit)
    fun update(request: UpdatePaymentGatewayConfigRequest, onResult: (PaymentGatewayConfigResponse?) -> Unit)
    /**
     * Test and delete name a config by id, scoped by its businessId.
     */
    fun test(id: String, businessId: String, onResult: (PaymentGatewayConfigResponse?) -> Unit)
    /**
     * storeId may be blank.
     */
    fun retrieve(businessId: String, storeId: String, onResult: (PaymentGatewayConfigListResponse?) -> Unit)
    fun delete(id: String, businessId: String, onResult: (PaymentGatewayConfigResponse?) -> Unit)
}
