/*
 * Describes one data export request as a serializable record: its target entity, file format,
 * filters, progress and download link.
 */
package com.seldaro.core.feature.dataio.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding accepts input with missing keys, and a new job starts as
 * a PENDING CSV export.
 */
@Serializable
data class ExportJob(
    val businessId : String = "",
    val entityType : String = "",
    val fileFormat : String = "CSV",
    val status : String = "PENDING",
    val downloadUrl: String = "",
    val filters : String = "",
    val totalRecords : Int = 0,
    val startedAt : String = "",
    val completedAt: String = "",
    val createdBy : String = "",
    val expiresAt : String = ""
) : BaseDataClass()
