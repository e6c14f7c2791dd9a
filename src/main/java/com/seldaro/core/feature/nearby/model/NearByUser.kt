/*
 * Serializable record of a user's name, place, coordinates, distance, duration and online flag;
 * every field has a default, so keys missing from the input decode to empty strings, zeros or
 * false.
 */
package com.seldaro.core.feature.nearby.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

@Serializable
data class NearByUser(
    val userId: String = "",
    val name: String = "",
    val location: String = "",
    val latitude: Double = 0.0,
    val longitude: Double = 0.0,
    val distance: String = "",
    val duration: String = "",
    val isOnline: Boolean = false,
) : BaseDataClass()
