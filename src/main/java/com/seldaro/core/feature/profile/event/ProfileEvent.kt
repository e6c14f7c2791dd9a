/*
 * Holds compile-time string constants: a base API path ending in a slash, and event names for
 * creating, retrieving, updating and deleting profiles.
 */
package com.seldaro.core.feature.profile.event

object ProfileEvent {
    const val api = "/api/profile/"
    const val create = "CREATE_PROFILE"
    const val retrieveProfile = "RETRIEVE_PROFILE"
    const val retrieve = "RETRIEVE_PROFILES"
    const val retrieveRecommendProfiles = "RETRIEVE_RECOMMEND_PROFILES"
    const val retrieveExpertProfiles = "RETRIEVE_EXPERT_PROFILES"
    const val update = "UPDATE_PROFILE"
    const val delete = "DELETE_PROFILE"
}
