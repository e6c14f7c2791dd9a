/*
 * Serializable reply that returns the business, its store, its config and its setup checklist
 * together in one payload.
 */
package com.seldaro.core.feature.business.business.network

import com.seldaro.core.feature.business.business.model.Business
import com.seldaro.core.feature.business.store.model.BusinessStore
import com.seldaro.core.feature.businessConfig.model.BusinessConfig
import kotlinx.serialization.Serializable

/**
 * Status is a String here, unlike the Int status in FindOneBusinessResponse; absent keys decode to
 * empty strings, nulls and an empty checklist.
 */
@Serializable
data class OnboardingResponse(
    val status: String = "",
    val message: String = "",
    val business: Business? = null,
    val store: BusinessStore? = null,
    val config: BusinessConfig? = null,
    val setupChecklist: List<SetupChecklistItem> = emptyList(),
)
