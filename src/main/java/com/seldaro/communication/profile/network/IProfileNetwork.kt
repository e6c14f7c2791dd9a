package com.seldaro.communication.profile.network

import com.seldaro.core.feature.auth.network.GetUserRequest
import com.seldaro.core.feature.auth.network.GetUserResponse
import com.seldaro.core.feature.profile.network.UpdateProfileRequest
import com.seldaro.core.feature.profile.network.UpdateProfileResponse

/**
 * Interface for profile network operations.
 */
internal interface IProfileNetwork {

    /**
     * Retrieves user profile from server.
     *
     * @param request The retrieve profile request
     * @param onResult Callback with result
     */
    suspend fun retrieve(request: GetUserRequest?, onResult: (GetUserResponse?) -> Unit)

    /**
     * Updates user profile on server.
     *
     * @param request The update profile request
     * @param onResult Callback with result
     */
    suspend fun update(request: UpdateProfileRequest?, onResult: (UpdateProfileResponse?) -> Unit)
}
