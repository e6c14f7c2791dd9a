/*
 * Serializable model of a named wishlist of items tied to a user and a business, with visibility
 * and share-link fields; only id can be reassigned.
 */
package com.seldaro.core.feature.wishlist.model

import com.seldaro.core.extension.BaseDataClass
import com.seldaro.core.extension.uniqueId
import kotlinx.serialization.Serializable

/**
 * The id default calls uniqueId() for each new instance, but copy() reuses the existing id unless
 * one is passed.
 */
@Serializable
data class Wishlist(
    override var id: String = uniqueId(),
    val userId: String = "",
    val businessId: String = "",
    val name: String = "My Wishlist",
    val items: List<WishlistItem> = emptyList(),
    val isPublic: Boolean = false,
    val shareUrl: String = ""
) : BaseDataClass()
