package com.seldaro.commerce.feature.payment.network

import com.seldaro.core.feature.payment.network.CreatePaymentRequest
import com.seldaro.core.feature.payment.network.CreatePaymentResponse
import com.seldaro.core.feature.payment.network.FindPaymentResponse
import com.seldaro.core.feature.payment.network.RetrievePaymentRequest
import com.seldaro.core.feature.payment.network.RetrievePaymentResponse

/**
 * Contract for PaymentNetwork: Payment HTTP/API client.
 */
interface IPaymentNetwork {
    /**
     * Creates a payment.
     *
     * @param request Create request
     * @param onResult Callback with create result, or null on failure
     */
    fun create(request: CreatePaymentRequest, onResult: (CreatePaymentResponse?) -> Unit)

    /**
     * Performs retrieve.
     *
     * @param request Retrieve request
     * @param onResult Callback with retrieve result, or null on failure
     */
    fun retrieve(request : RetrievePaymentRequest, onResult: (RetrievePaymentResponse?) -> Unit)

    /**
     * Performs find.
     *
     * @param request Find request
     * @param onResult Callback with find result, or null on failure
     */
    fun find(request : RetrievePaymentRequest, onResult: (FindPaymentResponse?) -> Unit)
}
