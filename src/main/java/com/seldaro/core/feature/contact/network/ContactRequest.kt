/*
 * Holds optional contact IDs, owner details, a Contact, search text and paging values in one
 * kotlinx-serializable object.
 */
package com.seldaro.core.feature.contact.network

import com.seldaro.core.feature.contact.model.Contact
import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so callers set only what each call needs.
 */
@Serializable
data class ContactRequest(
    val contactId: String? = null,
    val secondaryId: String? = null,
    val ownerId: String? = null,
    val ownerType: String? = null,
    val contact: Contact? = null,
    val query: String? = null,
    val company: String? = null,
    val page: Int? = null,
    val limit: Int? = null
)
