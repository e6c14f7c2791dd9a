/*
 * Declares callback-based create, update, retrieve and delete operations for notification
 * configurations, each reporting through an onResult that accepts null instead of returning a
 * value.
 */
package com.seldaro.commerce.feature.notification.config.network

import com.seldaro.core.feature.notification.config.network.CreateNotificationConfigRequest
import com.seldaro.core.feature.notification.config.network.DeleteNotificationConfigRequest
import com.seldaro.core.feature.notification.config.network.NotificationConfigListResponse
import com.seldaro.core.feature.notification.config.network.NotificationConfigResponse
import com.seldaro.core.feature.notification.config.network.UpdateNotificationConfigRequest

interface INotificationConfigNetwork {
    fun create(request: CreateNotificationConfigRequest, onResult: (NotificationConfigResponse?) -> Unit)
    fun update(request: UpdateNotificationConfigRequest, onResult: (NotificationConfigResponse?) -> Unit)
    /**
     * Callers may omit provider, in which case the default empty string is passed to the
     * implementation.
     */
    fun retrieve(businessId: String, provider: String = "", onResult: (NotificationConfigListResponse?) -> Unit)
    fun delete(request: DeleteNotificationConfigRequest, onResult: (NotificationConfigResponse?) -> Unit)
}
