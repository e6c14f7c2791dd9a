/*
 * Adapts the profile gate's retrieve and create calls onto a UserPlatformProfileNetwork, passing
 * each request through as is and returning the network's Result without changing it.
 */
package com.seldaro.communication.userplatformprofile.network

import com.seldaro.core.feature.userplatformprofile.network.CreatePlatformProfileRequest
import com.seldaro.core.feature.userplatformprofile.network.PlatformProfileResponse
import com.seldaro.core.feature.userplatformprofile.network.RetrievePlatformProfileRequest
import com.seldaro.ui.component.profilegate.ProfileGateHandlers

/** Real [ProfileGateHandlers] backed by the live UserPlatformProfile API. */
class PlatformProfileGateHandlers(
    private val network: UserPlatformProfileNetwork,
) : ProfileGateHandlers {
    /**
     * Any failure reaches the gate inside the returned Result; nothing here maps or retries it.
     */
    override suspend fun retrieve(request: RetrievePlatformProfileRequest): Result<PlatformProfileResponse> =
        network.retrieveAsync(request)

    /**
     * The same pass-through for creation, with no caching or retry at this layer.
     */
    override suspend fun create(request: CreatePlatformProfileRequest): Result<PlatformProfileResponse> =
        network.createAsync(request)
}
