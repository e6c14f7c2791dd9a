/*
 * Declares callback-based network operations for returns: creating and retrieving a request, plus
 * four actions that share one request type and one response type. Each operation reports its
 * outcome by invoking onResult rather than returning a value.
 */
package com.seldaro.commerce.feature.returns.network

import com.seldaro.core.feature.returns.network.CreateReturnRequestBody
import com.seldaro.core.feature.returns.network.CreateReturnResponse
import com.seldaro.core.feature.returns.network.RetrieveReturnRequestBody
import com.seldaro.core.feature.returns.network.RetrieveReturnResponse
import com.seldaro.core.feature.returns.network.ReturnActionRequest
import com.seldaro.core.feature.returns.network.ReturnActionResponse

internal interface IReturnNetwork {
    /**
     * A null response is the only failure signal this contract carries, with no error detail, so
     * callers must handle null.
     */
    fun create(request: CreateReturnRequestBody, onResult: (CreateReturnResponse?) -> Unit)
    fun retrieve(request: RetrieveReturnRequestBody, onResult: (RetrieveReturnResponse?) -> Unit)
    fun approve(request: ReturnActionRequest, onResult: (ReturnActionResponse?) -> Unit)
    fun reject(request: ReturnActionRequest, onResult: (ReturnActionResponse?) -> Unit)
    fun receive(request: ReturnActionRequest, onResult: (ReturnActionResponse?) -> Unit)
    fun refund(request: ReturnActionRequest, onResult: (ReturnActionResponse?) -> Unit)
}
