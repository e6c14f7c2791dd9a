/*
 * Holds a status, message and single Site; a missing payload decodes as null.
 */
package com.seldaro.core.feature.hosting.network

import com.seldaro.core.feature.hosting.model.Site
import kotlinx.serialization.Serializable

@Serializable
data class SiteResponse(
    val status: String = "",
    val message: String = "",
    val payload: Site? = null,
)
