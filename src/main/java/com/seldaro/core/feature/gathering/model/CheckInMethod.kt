/*
 * Two ways a check-in can be recorded, serialized by constant name.
 */
package com.seldaro.core.feature.gathering.model

import kotlinx.serialization.Serializable

@Serializable
enum class CheckInMethod { QR_SCAN, MANUAL }
