/*
 * Serializable request body naming the business, entity type, file location, format and creator
 * for a new import.
 */
package com.seldaro.core.feature.dataio.network

import kotlinx.serialization.Serializable

/**
 * When fileFormat is omitted it is "CSV", and kotlinx.serialization leaves that default out of the
 * output unless encodeDefaults is enabled.
 */
@Serializable
data class CreateImportRequest(
    val businessId:  String,
    val entityType:  String,
    val fileUrl:     String,
    val fileFormat:  String = "CSV",
    val createdBy:   String
)
