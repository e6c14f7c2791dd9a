/*
 * Enumerates image and video media; serialization uses constant names, not value.
 */
package com.seldaro.core.feature.feed.model

import kotlinx.serialization.Serializable

@Serializable
enum class MediaType(val value: String) {
    IMAGE("IMAGE"),
    VIDEO("VIDEO")
}
