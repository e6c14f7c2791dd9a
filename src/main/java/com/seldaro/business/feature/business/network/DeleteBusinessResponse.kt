/*
 * Describes a delete reply: a required status string and an optional message that defaults to
 * null.
 */
package com.seldaro.business.feature.business.network

import kotlinx.serialization.Serializable

@Serializable
internal data class DeleteBusinessResponse(val status: String, val message: String? = null)
