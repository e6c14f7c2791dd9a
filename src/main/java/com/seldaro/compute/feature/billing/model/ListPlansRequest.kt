/*
 * Serializable request for listing plans, with one string field that defaults to empty, so it can
 * be built without arguments.
 */
package com.seldaro.compute.feature.billing.model

import kotlinx.serialization.Serializable

@Serializable
data class ListPlansRequest(
    val placeholder: String = "",
)
