package com.seldaro.communication.profile.repository

import com.seldaro.core.feature.auth.model.SeldaroUser
import kotlinx.coroutines.flow.StateFlow

/**
 * Interface for profile repository operations.
 */
interface IProfileRepository {

    /**
     * Profile state flow.
     */
    val profile: StateFlow<SeldaroUser>

    /**
     * Resets the profile.
     */
    fun reset()
}
