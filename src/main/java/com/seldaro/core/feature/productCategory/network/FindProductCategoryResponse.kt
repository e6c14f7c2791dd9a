/*
 * Serializable response with a status, a message and an untyped JSON data payload, each given a
 * default for when the field is absent.
 */
package com.seldaro.core.feature.productCategory.network

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class FindProductCategoryResponse(
    val status: String = "",
    val message: String = "",
    val data: JsonElement? = null
)
