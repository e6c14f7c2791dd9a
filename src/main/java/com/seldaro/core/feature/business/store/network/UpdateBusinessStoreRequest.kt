package com.seldaro.core.feature.business.store.network

import kotlinx.serialization.Serializable

// ── Request body for updating a business store ───────────────────────────────

@Serializable
data class UpdateBusinessStoreRequest(

    val id: String,

    val storeName:  String = "",
    val storeCode:  String = "",
    val storeType:  String = "",

    val isActive: Boolean? = null,

    val addressId: String = "",

    val mobile:   String = "",
    val dialCode: String = "",

    val emailId: String = ""
)
