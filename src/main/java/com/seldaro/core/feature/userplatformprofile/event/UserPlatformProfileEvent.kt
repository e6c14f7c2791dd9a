/*
 * Constant action names for retrieving and creating platform profiles, plus their API path.
 */
package com.seldaro.core.feature.userplatformprofile.event

object UserPlatformProfileEvent {
    const val retrieve = "RETRIEVE_PLATFORM_PROFILE"
    const val create = "CREATE_PLATFORM_PROFILE"
    const val api = "/api/profile/platform/"
}
