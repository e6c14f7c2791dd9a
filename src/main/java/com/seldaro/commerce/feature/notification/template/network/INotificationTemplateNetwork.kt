/*
 * Offers two forms of each of six notification template operations: create, retrieve, update,
 * delete, render and preview. The callback forms pass a nullable response to onResult. The Async
 * forms are still suspend functions, but they return the response wrapped in a Kotlin Result,
 * whose failure side carries a Throwable.
 */
package com.seldaro.commerce.feature.notification.template.network

import com.seldaro.core.feature.notification.template.network.CreateNotificationTemplateRequest
import com.seldaro.core.feature.notification.template.network.DeleteNotificationTemplateRequest
import com.seldaro.core.feature.notification.template.network.NotificationTemplateListResponse
import com.seldaro.core.feature.notification.template.network.NotificationTemplateRenderResponse
import com.seldaro.core.feature.notification.template.network.NotificationTemplateResponse
import com.seldaro.core.feature.notification.template.network.PreviewNotificationTemplateRequest
import com.seldaro.core.feature.notification.template.network.RenderNotificationTemplateRequest
import com.seldaro.core.feature.notification.template.network.RetrieveNotificationTemplateRequest
import com.seldaro.core.feature.notification.template.network.UpdateNotificationTemplateRequest

/**
 * Network API abstraction for notification template management.
 */
interface INotificationTemplateNetwork {
    /**
     * Creates a new notification template.
     */
    suspend fun create(
        request: CreateNotificationTemplateRequest,
        onResult: (NotificationTemplateResponse?) -> Unit
    )

    /**
     * Lists notification templates matching the given request.
     */
    suspend fun retrieve(
        request: RetrieveNotificationTemplateRequest,
        onResult: (NotificationTemplateListResponse?) -> Unit
    )

    /**
     * Updates an existing notification template.
     */
    suspend fun update(
        request: UpdateNotificationTemplateRequest,
        onResult: (NotificationTemplateResponse?) -> Unit
    )

    /**
     * Deletes a notification template.
     */
    suspend fun delete(
        request: DeleteNotificationTemplateRequest,
        onResult: (NotificationTemplateResponse?) -> Unit
    )

    /**
     * Renders a notification template.
     */
    suspend fun render(
        request: RenderNotificationTemplateRequest,
        onResult: (NotificationTemplateRenderResponse?) -> Unit
    )

    /**
     * Renders a preview of a notification template.
     */
    suspend fun preview(
        request: PreviewNotificationTemplateRequest,
        onResult: (NotificationTemplateRenderResponse?) -> Unit
    )

    /**
     * This is the Result-returning form of create. Callers can use getOrNull or onFailure on the
     * result instead of supplying a callback.
     */
    suspend fun createAsync(request: CreateNotificationTemplateRequest): Result<NotificationTemplateResponse>

    /**
     * It yields the same NotificationTemplateResponse type as createAsync and deleteAsync, so one
     * handler can process all three single-template results.
     */
    suspend fun updateAsync(request: UpdateNotificationTemplateRequest): Result<NotificationTemplateResponse>

    /**
     * This is the only Async operation whose success value is a NotificationTemplateListResponse
     * rather than a single-template response.
     */
    suspend fun retrieveAsync(request: RetrieveNotificationTemplateRequest): Result<NotificationTemplateListResponse>

    /**
     * Although it deletes, it still returns a NotificationTemplateResponse on success, like create
     * and update.
     */
    suspend fun deleteAsync(request: DeleteNotificationTemplateRequest): Result<NotificationTemplateResponse>

    /**
     * It shares NotificationTemplateRenderResponse with previewAsync, so rendered output is read
     * the same way for both.
     */
    suspend fun renderAsync(request: RenderNotificationTemplateRequest): Result<NotificationTemplateRenderResponse>

    /**
     * It differs from renderAsync only in its request type, PreviewNotificationTemplateRequest.
     * The result type is the same.
     */
    suspend fun previewAsync(request: PreviewNotificationTemplateRequest): Result<NotificationTemplateRenderResponse>
}
