package com.seldaro.core.feature.gathering.model

import kotlinx.serialization.Serializable

/**
 * Who can see and join a gathering.
 */
@Serializable
enum class GatheringPrivacy {
    /**
     * Serialized by constant name, so renaming a constant breaks previously stored values.
     */
    PUBLIC,

    PRIVATE,

    INVITE_ONLY,
}
