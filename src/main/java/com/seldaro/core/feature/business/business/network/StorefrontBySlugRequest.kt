/*
 * Wraps one storefront slug for kotlinx.serialization; it has no default, so decoding requires it.
 */
package com.seldaro.core.feature.business.business.network

import kotlinx.serialization.Serializable

@Serializable
data class StorefrontBySlugRequest(val slug: String)
