/*
 * Holds one media file's record, tying it to a user, business, store and feature object, plus
 * optional upload metadata that stays null when absent.
 */
package com.seldaro.core.feature.mediaFile.model

import com.seldaro.core.extension.BaseDataClass
import kotlin.time.Clock
import kotlinx.serialization.Serializable

/**
 * If uniqueId is not supplied, including when decoding data that lacks it, it takes the current
 * epoch milliseconds, so two files created in the same millisecond share a value.
 */
@Serializable
data class MediaFile(
    val uniqueId: Long = Clock.System.now().toEpochMilliseconds(),
    val userId: String = "",
    val businessId: String = "",
    val storeId: String = "",
    val featureObjectId: String = "",
    val fileName: String = "",
    val fileUrl: String = "",
    val isDeleted: Int = 0,

    // Optional fields, null when absent
    val fileId: String? = null,
    val mimeType: String? = null,
    val fileSize: Long? = null,
    val uploadStatus: String? = null,
    val mediaScope: String? = null,
    val mediaCategory: String? = null,

    ) : BaseDataClass()
