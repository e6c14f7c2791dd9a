/*
 * Serializable, module-internal payload whose single field is a user id string.
 */
package com.seldaro.core.feature.auth.network

import kotlinx.serialization.Serializable

@Serializable
internal data class NavigationContextRequest(val userId: String)
