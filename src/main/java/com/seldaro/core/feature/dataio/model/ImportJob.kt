/*
 * Serializable record of one import job: its file, format, status, row counters, error messages
 * and timestamps, defaulting to a PENDING CSV job.
 */
package com.seldaro.core.feature.dataio.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * Defaults make every field optional when decoding.
 */
@Serializable
data class ImportJob(
    val businessId: String = "",
    val entityType: String = "",
    val fileUrl: String = "",
    val fileFormat: String = "CSV",
    val status: String = "PENDING",
    val totalRows: Int = 0,
    val processedRows: Int = 0,
    val successCount: Int = 0,
    val errorCount: Int = 0,
    val errorDetails: List<String> = emptyList(),
    val startedAt: String = "",
    val completedAt: String = "",
    val createdBy: String = "",
) : BaseDataClass()
