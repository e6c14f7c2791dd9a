/*
 * Serializable reply to tag creation: status and message default to empty strings, and the created
 * Tag payload is null when absent.
 */
package com.seldaro.core.feature.inventory.tag.network

import com.seldaro.core.feature.inventory.tag.model.Tag
import kotlinx.serialization.Serializable

@Serializable
data class CreateTagResponse(
    val status: String = "",
    val message: String = "",
    val payload: Tag? = null
)
