package com.seldaro.communication.profile.handler

import com.seldaro.communication.profile.repository.ProfileRepository
import org.koin.mp.KoinPlatform

/**
 * Implementation of [IProfileHandler] interface.
 *
 * Holds the [ProfileRepository] resolved from Koin.
 */
class ProfileHandler : IProfileHandler {

    companion object {
        /**
         * Throws if Koin is not started or has no ProfileHandler definition.
         */
        fun shared(): ProfileHandler {
            return KoinPlatform.getKoin().get<ProfileHandler>()
        }
    }

    /**
     * Resolved at construction, so Koin must already define ProfileRepository.
     */
    val repository: ProfileRepository = KoinPlatform.getKoin().get<ProfileRepository>()
}
