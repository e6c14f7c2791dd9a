/*
 * Serializable request body carrying two strings, a release ID and a business ID.
 */
package com.seldaro.core.feature.appbuild.network

import kotlinx.serialization.Serializable

@Serializable
data class CancelBuildRequest(val releaseId: String, val businessId: String)
