package com.seldaro.communication.participant.resolver

/** Optional affinity filter for contact selection. */
data class ConnectionFilter(
    val connectionType: String = "",
    val activeWithinDays: Int = 0,
    val onlineOnly: Boolean = false,
    val searchQuery: String = "",
)
