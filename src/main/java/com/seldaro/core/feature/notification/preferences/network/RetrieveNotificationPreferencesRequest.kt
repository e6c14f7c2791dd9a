/*
 * Kotlinx-serializable request payload whose only field is the user id it is sent with.
 */
package com.seldaro.core.feature.notification.preferences.network

import kotlinx.serialization.Serializable

@Serializable
internal data class RetrieveNotificationPreferencesRequest(val userId: String)
