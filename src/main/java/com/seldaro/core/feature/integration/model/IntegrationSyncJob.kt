/*
 * Holds the record of one sync run for a business's integration config: the job kind, data types,
 * status, start and end times, counts of synced and failed items, the error text and the date
 * range.
 */
package com.seldaro.core.feature.integration.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization treats each as optional; an empty object
 * decodes as a pending incremental job with zero counts and empty strings.
 */
@Serializable
data class IntegrationSyncJob(
    val businessId: String = "",
    val integrationConfigId: String = "",
    val platform: ChannelPlatform = ChannelPlatform.SHOPIFY,
    val jobType: SyncJobType = SyncJobType.INCREMENTAL,
    val dataTypes: List<SyncDataType> = emptyList(),
    val status: SyncJobStatus = SyncJobStatus.PENDING,
    val startedAt: String = "",
    val completedAt: String = "",
    val itemsSynced: Int = 0,
    val itemsFailed: Int = 0,
    val errorMessage: String = "",
    val fromDate: String = "",
    val toDate: String = ""
) : BaseDataClass()
