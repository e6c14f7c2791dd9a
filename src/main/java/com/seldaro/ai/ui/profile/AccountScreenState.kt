package com.seldaro.ai.ui.profile

import com.russhwolf.settings.Settings
import com.seldaro.ai.telemetry.Telemetry
import com.seldaro.core.feature.business.business.model.Business

import kotlinx.coroutines.flow.StateFlow

/**
 * Collapses the Account-screen parameters into a single object so
 * the screen's signature stays readable.
 */
class AccountScreenState(
    val myBusiness: StateFlow<Business>,
    val telemetry: Telemetry?,
    val autoReindexEnabled: StateFlow<Boolean>,
    val dataFolderPath: String,
    val appVersionName: String,
    val sdkVersionName: String,
    /** Settings store. */
    val settings: Settings? = null,
    /** Called when the auto-reindex toggle is clicked. */
    val onAutoReindexChange: (Boolean) -> Unit = {},
)
