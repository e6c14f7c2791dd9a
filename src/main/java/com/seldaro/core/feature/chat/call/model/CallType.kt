/*
 * Names the two call kinds, audio and video, each holding a matching string value.
 */
package com.seldaro.core.feature.chat.call.model

import kotlinx.serialization.Serializable

@Serializable
enum class CallType(val value: String) {
    AUDIO("AUDIO"),
    VIDEO("VIDEO")
}
