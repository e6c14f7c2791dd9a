/*
 * Serializable payload asking for a sync of one integration config on behalf of a business.
 */
package com.seldaro.core.feature.integration.network

import com.seldaro.core.feature.integration.model.SyncDataType
import com.seldaro.core.feature.integration.model.SyncJobType
import kotlinx.serialization.Serializable

/**
 * Fields left unset default to an incremental job covering every SyncDataType entry, with both
 * date bounds as empty strings.
 */
@Serializable
data class TriggerSyncRequest(
    val integrationConfigId: String,
    val businessId: String,
    val jobType: SyncJobType = SyncJobType.INCREMENTAL,
    val dataTypes: List<SyncDataType> = SyncDataType.entries,
    val fromDate: String = "",
    val toDate: String = ""
)
