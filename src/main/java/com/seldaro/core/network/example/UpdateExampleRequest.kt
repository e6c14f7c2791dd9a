/*
 * Serializable update payload whose label and value are both optional, defaulting to null.
 */
package com.seldaro.core.network.example

import kotlinx.serialization.Serializable

@Serializable
data class UpdateExampleRequest(val label: String? = null, val value: Int? = null)
