/*
 * Serializable payload whose only field is the id string this delete request sends.
 */
package com.seldaro.core.feature.education.network

import kotlinx.serialization.Serializable

@Serializable
data class DeleteGradeRequest(
    val id: String
)
