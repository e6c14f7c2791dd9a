/*
 * Declares the business network calls. Each takes a request type from the core business network
 * package and reports its outcome through a callback instead of a return value. Create and onboard
 * take the same request type but report different response types.
 */
package com.seldaro.business.feature.business.network

import com.seldaro.core.feature.business.business.network.CreateBusinessRequest
import com.seldaro.core.feature.business.business.network.CreateBusinessResponse
import com.seldaro.core.feature.business.business.network.FindBusinessRequest
import com.seldaro.core.feature.business.business.network.FindBusinessResponse
import com.seldaro.core.feature.business.business.network.FindNearbyBusinessRequest
import com.seldaro.core.feature.business.business.network.OnboardingResponse
import com.seldaro.core.feature.business.business.network.RetrieveBusinessRequest
import com.seldaro.core.feature.business.business.network.RetrieveBusinessResponse
import com.seldaro.core.feature.business.business.network.RetrieveSingleBusinessRequest
import com.seldaro.core.feature.business.business.network.RetrieveSingleBusinessResponse
import com.seldaro.core.feature.business.business.network.UpdateBusinessRequest
import com.seldaro.core.feature.business.business.network.UpdateBusinessResponse

/**
 * Business network operations. Results are delivered through [onResult] callbacks;
 * `findBusiness` and `findNearby` are suspending.
 */
interface IBusinessNetwork {

    /**
     * Takes the same CreateBusinessRequest as create but reports an OnboardingResponse, so the two
     * calls are not interchangeable for callers.
     */
    fun onboard(request: CreateBusinessRequest, onResult: (OnboardingResponse) -> Unit)

    /**
     * The callback's nullable parameter lets an implementation report no response at all, so
     * callers must handle null.
     */
    suspend fun findBusiness(request: FindBusinessRequest, onResult: (FindBusinessResponse?) -> Unit)

    /**
     * Reports the same FindBusinessResponse type as findBusiness, so nearby and regular searches
     * are read the same way.
     */
    suspend fun findNearby(request: FindNearbyBusinessRequest, onResult: (FindBusinessResponse?) -> Unit)

    fun create(request: CreateBusinessRequest, onResult: (CreateBusinessResponse) -> Unit)

    fun update(request: UpdateBusinessRequest, onResult: (UpdateBusinessResponse) -> Unit)

    /**
     * Takes a bare id instead of a request object and reports only a Boolean, so a caller gets no
     * status or message detail.
     */
    fun delete(id: String, onResult: (Boolean) -> Unit)

    /**
     * Unlike retrieve, this call is paired with single-business request and response types.
     */
    fun retrieveSingleBusiness(request: RetrieveSingleBusinessRequest, onResult: (RetrieveSingleBusinessResponse) -> Unit)

    fun retrieve(request: RetrieveBusinessRequest, onResult: (RetrieveBusinessResponse) -> Unit)
}
