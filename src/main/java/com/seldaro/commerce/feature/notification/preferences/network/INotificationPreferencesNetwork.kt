/*
 * Declares the client contract for notification preferences, looked up by user id, and for
 * notification channels, listed by business id and type and changed through request objects. Each
 * operation comes in two forms: a callback method that hands a nullable response to onResult, and
 * a suspend method with an Async suffix that returns a Result. Nothing in the contract ties the
 * two forms together or requires an order of calls.
 */
package com.seldaro.commerce.feature.notification.preferences.network

import com.seldaro.core.feature.notification.preferences.network.CreateNotificationChannelRequest
import com.seldaro.core.feature.notification.preferences.network.CreateNotificationPreferencesRequest
import com.seldaro.core.feature.notification.preferences.network.DeleteNotificationChannelRequest
import com.seldaro.core.feature.notification.preferences.network.NotificationChannelListResponse
import com.seldaro.core.feature.notification.preferences.network.NotificationChannelResponse
import com.seldaro.core.feature.notification.preferences.network.NotificationPreferencesResponse
import com.seldaro.core.feature.notification.preferences.network.UpdateNotificationChannelRequest
import com.seldaro.core.feature.notification.preferences.network.UpdateNotificationPreferencesRequest

interface INotificationPreferencesNetwork {

    /**
     * A null handed to onResult carries no reason for the failure; callers that need the cause can
     * use the Async form, whose Result can hold the exception.
     */
    fun retrievePreferences(
        userId: String,
        onResult: (NotificationPreferencesResponse?) -> Unit
    )

    fun createPreferences(
        request: CreateNotificationPreferencesRequest,
        onResult: (NotificationPreferencesResponse?) -> Unit
    )

    fun updatePreferences(
        request: UpdateNotificationPreferencesRequest,
        onResult: (NotificationPreferencesResponse?) -> Unit
    )

    /**
     * type defaults to an empty string here, while retrieveChannelsAsync has no default, so
     * callers of that form must pass it explicitly.
     */
    fun retrieveChannels(
        businessId: String, type: String = "",
        onResult: (NotificationChannelListResponse?) -> Unit
    )

    fun createChannel(
        request: CreateNotificationChannelRequest,
        onResult: (NotificationChannelResponse?) -> Unit
    )

    fun updateChannel(
        request: UpdateNotificationChannelRequest,
        onResult: (NotificationChannelResponse?) -> Unit
    )

    fun deleteChannel(
        request: DeleteNotificationChannelRequest,
        onResult: (NotificationChannelResponse?) -> Unit
    )

    suspend fun createPreferencesAsync(request: CreateNotificationPreferencesRequest): Result<NotificationPreferencesResponse>

    suspend fun updatePreferencesAsync(request: UpdateNotificationPreferencesRequest): Result<NotificationPreferencesResponse>

    suspend fun retrievePreferencesAsync(userId: String): Result<NotificationPreferencesResponse>

    suspend fun createChannelAsync(request: CreateNotificationChannelRequest): Result<NotificationChannelResponse>

    suspend fun updateChannelAsync(request: UpdateNotificationChannelRequest): Result<NotificationChannelResponse>

    suspend fun retrieveChannelsAsync(businessId: String, type: String): Result<NotificationChannelListResponse>

    suspend fun deleteChannelAsync(request: DeleteNotificationChannelRequest): Result<NotificationChannelResponse>
}
