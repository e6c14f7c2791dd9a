/*
 * Serializable request body that holds a single slug string and nothing else.
 */
package com.seldaro.core.feature.gathering.network

import kotlinx.serialization.Serializable

@Serializable
internal data class GetBySlugRequest(val slug: String)
