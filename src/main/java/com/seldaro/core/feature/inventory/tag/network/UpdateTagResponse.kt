/*
 * Models a tag update reply with status and message strings, plus an optional Tag payload that is
 * null when the reply lacks one.
 */
package com.seldaro.core.feature.inventory.tag.network

import com.seldaro.core.feature.inventory.tag.model.Tag
import kotlinx.serialization.Serializable

@Serializable
data class UpdateTagResponse(
    val status: String = "",
    val message: String = "",
    val payload: Tag? = null
)
