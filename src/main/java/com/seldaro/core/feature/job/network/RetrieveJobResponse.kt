/*
 * Holds a job lookup reply: a numeric status, message text and a list of Job records, with status
 * read through FlexibleIntSerializer.
 */
package com.seldaro.core.feature.job.network

import com.seldaro.core.feature.job.model.Job
import com.seldaro.core.serialization.FlexibleIntSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Keys missing from the input decode as 0, empty text or an empty list.
 */
@Serializable
data class RetrieveJobResponse(
    @SerialName("status") @Serializable(with = FlexibleIntSerializer::class) val status: Int = 0,
    @SerialName("message") val message: String = "",
    @SerialName("payload") val payload: List<Job> = emptyList(),
)
