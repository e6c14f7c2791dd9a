/*
 * Defines the callback form of the four business-connection calls. Each call starts work and
 * returns at once, and the response arrives later through onResult.
 */
package com.seldaro.business.feature.businessConnection.network

import com.seldaro.core.feature.business.connection.network.BusinessConnectionActionRequest
import com.seldaro.core.feature.business.connection.network.BusinessConnectionActionResponse
import com.seldaro.core.feature.business.connection.network.BusinessConnectionCreateRequest
import com.seldaro.core.feature.business.connection.network.BusinessConnectionCreateResponse
import com.seldaro.core.feature.business.connection.network.BusinessConnectionRetrieveRequest
import com.seldaro.core.feature.business.connection.network.BusinessConnectionRetrieveResponse

/**
 * There is no return value or Result. BusinessConnectionNetwork calls onResult from its
 * Dispatchers.Default scope, so callers that touch the UI must switch threads themselves.
 */
interface IBusinessConnectionNetwork {

    fun accept(
        request: BusinessConnectionActionRequest,
        onResult: (BusinessConnectionActionResponse?) -> Unit
    )

    fun create(
        request: BusinessConnectionCreateRequest,
        onResult: (BusinessConnectionCreateResponse?) -> Unit
    )

    fun reject(
        request: BusinessConnectionActionRequest,
        onResult: (BusinessConnectionActionResponse?) -> Unit
    )

    fun retrieve(
        request: BusinessConnectionRetrieveRequest,
        onResult: (BusinessConnectionRetrieveResponse?) -> Unit
    )

}
