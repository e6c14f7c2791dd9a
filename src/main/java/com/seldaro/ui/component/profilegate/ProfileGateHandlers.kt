package com.seldaro.ui.component.profilegate

import com.seldaro.core.feature.userplatformprofile.network.CreatePlatformProfileRequest
import com.seldaro.core.feature.userplatformprofile.network.PlatformProfileResponse
import com.seldaro.core.feature.userplatformprofile.network.RetrievePlatformProfileRequest

/**
 * Network entry points for creating and retrieving the saved platform profile.
 */
interface ProfileGateHandlers {
    /** Creates a platform profile. */
    suspend fun create(
        request: CreatePlatformProfileRequest,
    ): Result<PlatformProfileResponse>

    /** Retrieves the saved platform profile. */
    suspend fun retrieve(
        request: RetrievePlatformProfileRequest,
    ): Result<PlatformProfileResponse>
}
