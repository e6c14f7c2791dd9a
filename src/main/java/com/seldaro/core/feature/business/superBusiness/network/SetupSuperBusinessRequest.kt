/*
 * Serializable request body holding one force flag, false unless set.
 */
package com.seldaro.core.feature.business.superBusiness.network

import kotlinx.serialization.Serializable

@Serializable
data class SetupSuperBusinessRequest(
    val force: Boolean = false
)
