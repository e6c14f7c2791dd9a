/*
 * Serializable reply holding a status, a message and an optional ComputeJob; the defaults let JSON
 * with missing keys still decode.
 */
package com.seldaro.compute.feature.template.model

import com.seldaro.compute.feature.job.model.ComputeJob
import kotlinx.serialization.Serializable

@Serializable
data class SubmitFromTemplateResponse(
    val status: String = "",
    val message: String = "",
    val payload: ComputeJob? = null,
)
