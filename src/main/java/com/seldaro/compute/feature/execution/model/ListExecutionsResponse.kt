/*
 * Serializable response pairing status and message strings with a ComputeExecution list, each
 * empty when absent.
 */
package com.seldaro.compute.feature.execution.model

import kotlinx.serialization.Serializable

@Serializable
data class ListExecutionsResponse(val status: String = "", val message: String = "", val payload: List<ComputeExecution> = emptyList())
