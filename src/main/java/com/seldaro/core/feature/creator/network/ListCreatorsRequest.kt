/*
 * Serializable filter and paging parameters for listing creators; every field has a default, so
 * callers may set only what they need.
 */
package com.seldaro.core.feature.creator.network

import com.seldaro.core.feature.creator.model.CreatorProfession
import kotlinx.serialization.Serializable

@Serializable
data class ListCreatorsRequest(
    val profession: CreatorProfession? = null,
    val genre: String = "",
    val query: String = "",
    val page: Int = 1,
    val pageSize: Int = 20,
)
