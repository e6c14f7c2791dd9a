/*
 * Declares the customer API calls as suspending functions that hand their response to an
 * `onResult` callback rather than returning it. Each callback takes a nullable response, so every
 * caller must handle a null result.
 */
package com.seldaro.business.feature.customer.network

import com.seldaro.core.feature.customer.network.CreateCustomerRequest
import com.seldaro.core.feature.customer.network.CreateCustomerResponse
import com.seldaro.core.feature.customer.network.FetchCustomerRequest
import com.seldaro.core.feature.customer.network.FetchCustomerResponse
import com.seldaro.core.feature.customer.network.FindCustomerRequest
import com.seldaro.core.feature.customer.network.FindCustomerResponse
import com.seldaro.core.feature.customer.network.UpdateCustomerRequest
import com.seldaro.core.feature.customer.network.UpdateCustomerResponse

/**
 * Customer API calls; each delivers its response to `onResult`.
 */
interface ICustomerNetwork {
    suspend fun createCustomer(request: CreateCustomerRequest, onResult: (CreateCustomerResponse?) -> Unit)
    suspend fun updateCustomer(request: UpdateCustomerRequest, onResult: (UpdateCustomerResponse?) -> Unit)
    suspend fun findCustomerByMobile(request: FindCustomerRequest, onResult: (FindCustomerResponse?) -> Unit)
    /**
     * fetchPaginated and retrieveCustomer take the same request type and report the same response
     * type; they differ only by name.
     */
    suspend fun fetchPaginated(request: FetchCustomerRequest, onResult: (FetchCustomerResponse?) -> Unit)
    suspend fun retrieveCustomer(request: FetchCustomerRequest, onResult: (FetchCustomerResponse?) -> Unit)
}
