/*
 * Serializable contact payload whose fields all default to null, so one type can carry a single
 * contact or a list with page, limit and total values.
 */
package com.seldaro.core.feature.contact.network

import com.seldaro.core.feature.contact.model.Contact
import kotlinx.serialization.Serializable

@Serializable
data class ContactPayload(
    val contact: Contact? = null,
    val contacts: List<Contact>? = null,
    val count: Int? = null,
    val page: Int? = null,
    val limit: Int? = null,
    val total: Int? = null
)
