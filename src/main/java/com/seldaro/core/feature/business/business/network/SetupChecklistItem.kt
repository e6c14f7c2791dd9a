/*
 * One setup checklist entry; defaults let decoding succeed when any key is missing.
 */
package com.seldaro.core.feature.business.business.network

import kotlinx.serialization.Serializable

@Serializable
data class SetupChecklistItem(
    val id: String = "",
    val title: String = "",
    val completed: Boolean = false,
    val route: String = "",
)
