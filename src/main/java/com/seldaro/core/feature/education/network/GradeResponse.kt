package com.seldaro.core.feature.education.network

import com.seldaro.core.feature.education.model.Grade
import kotlinx.serialization.Serializable

/**
 * Response payload for grade operations
 */
@Serializable
data class GradeResponse(
    val status: String = "SUCCESS",
    val message: String = "", 
    val payload: Grade? = null
)
