/*
 * Callback contract for fetching and creating business types, where results arrive through
 * onResult rather than a return value.
 */
package com.seldaro.business.feature.businessType.network

import com.seldaro.core.feature.businessType.network.BusinessTypeRequest
import com.seldaro.core.feature.businessType.network.BusinessTypeResponse
import com.seldaro.core.feature.businessType.network.CreateBusinessTypeRequest
import com.seldaro.core.feature.businessType.network.CreateBusinessTypeResponse

public interface IBusinessTypeNetwork {
    public fun retrieve(
        request: BusinessTypeRequest,
        onResult: (BusinessTypeResponse?, String?) -> Unit)

    /**
     * Unlike retrieve, this callback gets only the nullable response, with no separate string
     * argument.
     */
    public fun create(
        request: CreateBusinessTypeRequest,
        onResult: (CreateBusinessTypeResponse?) -> Unit)
}
