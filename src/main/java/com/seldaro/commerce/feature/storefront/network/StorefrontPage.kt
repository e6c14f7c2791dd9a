/*
 * Holds one page of generic results with its position, size, overall count and more-pages flag.
 */
package com.seldaro.commerce.feature.storefront.network

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts missing keys and yields an empty page.
 */
@Serializable
data class StorefrontPage<T>(
    val payload: List<T> = emptyList(),
    val page: Int = 0,
    val limit: Int = 0,
    val total: Long = 0,
    val hasMore: Boolean = false,
)
