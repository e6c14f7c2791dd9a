/*
 * Defines the fixed set of event states, which kotlinx.serialization encodes by constant name.
 */
package com.seldaro.core.feature.gathering.model

import kotlinx.serialization.Serializable

@Serializable
enum class EventStatus { UPCOMING, LIVE, ONGOING, COMPLETED, CANCELLED }
