package com.seldaro.communication.profile.repository

import com.seldaro.core.feature.auth.model.SeldaroUser
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Repository for managing user profile state.
 */
class ProfileRepository : IProfileRepository {
    /**
     * Starts with a default SeldaroUser, so collectors always see a value before setProfile runs.
     */
    private val _profileState = MutableStateFlow(SeldaroUser())
    override val profile: StateFlow<SeldaroUser>
        get() = _profileState

    /**
     * Sets the profile.
     */
    internal fun setProfile(value: SeldaroUser) {
        _profileState.value = value
    }

    /**
     * Restores the same default as the initial state.
     */
    override fun reset() {
        _profileState.value = SeldaroUser()
    }
}
