package com.seldaro.core.feature.contact.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/** A contact owned by a user or business; syncStatus takes ContactEvent.SyncStatus values. */
@Serializable
data class Contact(
    val ownerId: String = "",
    val ownerType: String = "",
    val name: String = "",
    val company: String = "",
    val email: String = "",
    val phone: String = "",
    val notes: String = "",
    val tags: List<String> = emptyList(),
    val syncStatus: String = "PENDING",
) : BaseDataClass()
