package com.seldaro.communication.profile.viewModel

import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.communication.profile.handler.ProfileHandler
import com.seldaro.communication.profile.network.ProfileNetwork
import com.seldaro.communication.profile.repository.ProfileRepository
import com.seldaro.core.app.AppViewModel
import com.seldaro.core.feature.auth.model.SeldaroUser
import com.seldaro.core.feature.auth.network.GetUserRequest
import com.seldaro.core.log.SeldaroLogger
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Owns the rendered state for the profile screen.
 *
 *   - `profile` is a [StateFlow] taken directly from the shared
 *     [com.seldaro.communication.profile.repository.ProfileRepository].
 *   - `loadProfile` populates from `AuthHandler` (current session) — no
 *     API call.
 *   - `retrieveProfile` re-fetches from the backend (wrapped by
 *     [ProfileNetwork.retrieve]) for the current user id and stores the
 *     result on the repository. The loading indicator is started and
 *     stopped around the backend call only.
 */
class SeldaroProfileViewModel : AppViewModel() {

    private val repository: ProfileRepository =
        ProfileHandler.shared().repository

    val profile: StateFlow<SeldaroUser>
        get() = repository.profile

    /** Non-suspending snapshot of the current profile. Pure repository
     *  write from the session user — no loading toggle and no backend call. */
    fun loadProfile() {
        // With no logged-in user the repository keeps whatever profile it already holds.
        AuthHandler.shared().getLoggedInUser()?.let {
            repository.setProfile(it)
        }
    }

    /** Fetches the logged-in user's profile from the backend and stores it
     *  for display. The loading flag is scoped to this backend call. */
    fun retrieveProfile() {
        // Shows the session user at once; a successful fetch below overwrites it, and a failed one
        // leaves it in place.
        loadProfile()
        val userId = AuthHandler.shared().userId
        // An empty id means there is no one to fetch, so the loading indicator is never started.
        if (userId.isNotEmpty()) {
            startLoading()
            scope.launch {
                ProfileNetwork.shared().retrieve(GetUserRequest(id = userId)) { response ->
                    stopLoading()
                    val user = response?.payload
                    if (user != null) {
                        repository.setProfile(user)
                    } else {
                        SeldaroLogger.e(
                            tag = "SeldaroProfileViewModel",
                            message = "retrieveProfile: null response for userId=$userId",
                        )
                    }
                }
            }
        }
    }
}
