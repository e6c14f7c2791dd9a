/*
 * Serializable delete request carrying only the bundle id, empty unless set.
 */
package com.seldaro.core.feature.bundle.network

import kotlinx.serialization.Serializable

@Serializable
data class DeleteProductBundleRequest(val id: String = "")
