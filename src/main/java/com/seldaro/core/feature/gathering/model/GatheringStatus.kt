/*
 * Serializable set of the four gathering lifecycle states.
 */
package com.seldaro.core.feature.gathering.model

import kotlinx.serialization.Serializable

@Serializable
enum class GatheringStatus { DRAFT, LIVE, COMPLETED, ARCHIVED }
