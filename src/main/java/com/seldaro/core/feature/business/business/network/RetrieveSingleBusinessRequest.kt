/*
 * Serializable request that picks out one business by id and number; both have defaults, so it can
 * be built with no arguments.
 */
package com.seldaro.core.feature.business.business.network

import kotlinx.serialization.Serializable

@Serializable
data class RetrieveSingleBusinessRequest(
    val id: String = "",
    val number: Long = 0L 
)
