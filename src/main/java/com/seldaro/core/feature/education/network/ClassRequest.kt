/*
 * Serializable payload carrying one class id, which is required because classId has no default.
 */
package com.seldaro.core.feature.education.network

import kotlinx.serialization.Serializable

@Serializable
data class ClassRequest(val classId: String)
