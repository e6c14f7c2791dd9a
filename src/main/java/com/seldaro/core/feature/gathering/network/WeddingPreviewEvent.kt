/*
 * Holds a wedding event preview that kotlinx.serialization can encode and decode.
 */
package com.seldaro.core.feature.gathering.network

import com.seldaro.core.feature.gathering.model.PublicPlace
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts missing keys, filling strings with empty text,
 * times with zero and the place with PublicPlace().
 */
@Serializable
data class WeddingPreviewEvent(
    val name: String = "",
    val date: Long = 0L,
    val startTime: Long = 0L,
    val endTime: Long = 0L,
    val place: PublicPlace = PublicPlace(),
    val id: String = "",
    val description: String = "",
    val dressCode: String = "",
)
