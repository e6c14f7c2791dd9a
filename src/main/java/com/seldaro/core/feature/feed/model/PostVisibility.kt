/*
 * Enumerates the audiences a feed post can be shown to; each constant's value string equals its
 * own name.
 */
package com.seldaro.core.feature.feed.model

import kotlinx.serialization.Serializable

@Serializable
enum class PostVisibility(val value: String) {
    ALL("ALL"),
    EVENT_ATTENDEES("EVENT_ATTENDEES"),
    ORGANIZERS_ONLY("ORGANIZERS_ONLY"),
    PUBLIC("PUBLIC"),
    PRIVATE("PRIVATE"),
    GROUP("GROUP"),
    SPECIFIC_PEOPLE("SPECIFIC_PEOPLE")
}
