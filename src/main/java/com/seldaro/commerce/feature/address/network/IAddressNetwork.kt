/*
 * Declares a callback-based contract in which each address operation pairs one request type with
 * one response type.
 */
package com.seldaro.commerce.feature.address.network

import com.seldaro.core.feature.address.network.CreateAddressRequest
import com.seldaro.core.feature.address.network.CreateAddressResponse
import com.seldaro.core.feature.address.network.DeleteAddressRequest
import com.seldaro.core.feature.address.network.DeleteAddressResponse
import com.seldaro.core.feature.address.network.FindZipCodeRequest
import com.seldaro.core.feature.address.network.FindZipCodeResponse
import com.seldaro.core.feature.address.network.RetrieveAddressRequest
import com.seldaro.core.feature.address.network.RetrieveAddressResponse
import com.seldaro.core.feature.address.network.UpdateAddressRequest
import com.seldaro.core.feature.address.network.UpdateAddressResponse

/**
 * Each operation delivers its result through onResult instead of returning it; a failure arrives
 * as a response with no payload.
 */
interface IAddressNetwork {
    /**
     * Callbacks here take non-null responses, unlike the updateAddress extension, whose callback
     * can receive null.
     */
    fun create(request: CreateAddressRequest, onResult: (CreateAddressResponse) -> Unit)
    fun delete(request: DeleteAddressRequest, onResult: (DeleteAddressResponse) -> Unit)
    fun findPinCode(request: FindZipCodeRequest, onResult: (FindZipCodeResponse) -> Unit)
    fun retrieve(request: RetrieveAddressRequest, onResult: (RetrieveAddressResponse) -> Unit)
    /**
     * Declared without suspend, so an implementation may return before onResult is called.
     */
    fun update(request: UpdateAddressRequest, onResult: (UpdateAddressResponse) -> Unit)
}
