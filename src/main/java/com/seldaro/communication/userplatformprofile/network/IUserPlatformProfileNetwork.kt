package com.seldaro.communication.userplatformprofile.network

import com.seldaro.core.feature.userplatformprofile.network.CreatePlatformProfileRequest
import com.seldaro.core.feature.userplatformprofile.network.PlatformProfileResponse
import com.seldaro.core.feature.userplatformprofile.network.RetrievePlatformProfileRequest

/**
 * Network surface for the UserPlatformProfile lifecycle. Each `*Async` function is a
 * `suspend fun` that returns a [Result] carrying the profile response.
 */
interface IUserPlatformProfileNetwork {
    /**
     * Looks up an existing profile. Success or failure is read from the returned Result.
     */
    suspend fun retrieveAsync(request: RetrievePlatformProfileRequest): Result<PlatformProfileResponse>
    /**
     * Creates a profile and reports the outcome through the same Result shape as retrieve.
     */
    suspend fun createAsync(request: CreatePlatformProfileRequest): Result<PlatformProfileResponse>
}
