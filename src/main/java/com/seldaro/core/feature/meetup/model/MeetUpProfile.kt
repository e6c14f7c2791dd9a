/*
 * Holds one meet-up participant's profile as an immutable record that kotlinx.serialization can
 * encode and decode.
 */
package com.seldaro.core.feature.meetup.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding still succeeds when input omits keys, and skills and
 * languages are each kept as one string.
 */
@Serializable
data class MeetUpProfile(
    val userId: String = "",
    val name: String = "",
    val title: String = "",
    val experience:Int = 0,
    val location: String = "",
    val country: String = "",
    val skills: String = "",
    val languages: String = "",
    val isOnline: Boolean = false,
    val isConnected: Boolean = false
) : BaseDataClass()
