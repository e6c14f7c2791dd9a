/*
 * Builds request objects for notification-template operations (create, update, list, delete,
 * render, preview) and passes them to a network layer, in two styles: callback methods that call
 * the interface-typed network and hand its response to onResult, and Async methods that call the
 * concrete network type and return a Result. All three collaborators are fetched from SeldaroKoin
 * when an instance is constructed, so they must be registered before the first handler is built.
 * The templates flow is only read from the repository; no method here writes to it.
 */
package com.seldaro.commerce.feature.notification.template.handler

import com.seldaro.commerce.feature.notification.template.network.INotificationTemplateNetwork
import com.seldaro.commerce.feature.notification.template.network.NotificationTemplateNetwork
import com.seldaro.commerce.feature.notification.template.repository.INotificationTemplateRepository
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.feature.notification.template.model.NotificationTemplate
import com.seldaro.core.feature.notification.template.network.CreateNotificationTemplateRequest
import com.seldaro.core.feature.notification.template.network.DeleteNotificationTemplateRequest
import com.seldaro.core.feature.notification.template.network.NotificationTemplateListResponse
import com.seldaro.core.feature.notification.template.network.NotificationTemplateRenderResponse
import com.seldaro.core.feature.notification.template.network.NotificationTemplateResponse
import com.seldaro.core.feature.notification.template.network.PreviewNotificationTemplateRequest
import com.seldaro.core.feature.notification.template.network.RenderNotificationTemplateRequest
import com.seldaro.core.feature.notification.template.network.RetrieveNotificationTemplateRequest
import com.seldaro.core.feature.notification.template.network.UpdateNotificationTemplateRequest

import kotlinx.coroutines.flow.StateFlow

class NotificationTemplateHandler {

    /**
     * Used only by the callback methods; each one forwards its onResult straight to this object.
     */
    private val network: INotificationTemplateNetwork
    /**
     * Used only by the Async methods, which need createAsync, retrieveAsync and the other
     * Result-returning calls on the concrete type.
     */
    private val concreteNetwork: NotificationTemplateNetwork
    private val repository: INotificationTemplateRepository

    /**
     * Dependencies are resolved eagerly, once per instance, rather than on each call.
     */
    init {
        network = SeldaroKoin.get<INotificationTemplateNetwork>()
        concreteNetwork = SeldaroKoin.get<NotificationTemplateNetwork>()
        repository = SeldaroKoin.get<INotificationTemplateRepository>()
    }

    companion object {
        /**
         * Returns whatever the container holds for this type; whether callers share one instance
         * depends on how it is registered there.
         */
        fun shared(): NotificationTemplateHandler {
            return SeldaroKoin.get<NotificationTemplateHandler>()
        }
    }

    /**
     * The getter reads repository.templates on every access instead of caching it, so callers
     * always see the repository's current flow.
     */
    val templates: StateFlow<List<NotificationTemplate>> get() = repository.templates

    // ── Callback-based API ──────────────────────────────────────────────

    suspend fun create(
        businessId: String,
        name: String,
        event: String,
        channel: String = "PUSH",
        subject: String = "",
        title: String = "",
        body: String = "",
        htmlBody: String = "",
        variables: List<String> = emptyList(),
        language: String = "en",
        isDefault: Boolean = false,
        onResult: (NotificationTemplateResponse?) -> Unit,
    ) {
        // Field mapping must stay in step with createAsync.
        val request = CreateNotificationTemplateRequest(
            businessId = businessId,
            name = name,
            event = event,
            channel = channel,
            subject = subject,
            title = title,
            body = body,
            htmlBody = htmlBody,
            variables = variables,
            language = language,
            isDefault = isDefault,
        )
        // The response goes to onResult exactly as the network delivers it, including null.
        network.create(request = request, onResult = onResult)
    }

    suspend fun update(
        request: UpdateNotificationTemplateRequest,
        onResult: (NotificationTemplateResponse?) -> Unit,
    ) {
        // Unlike the other methods, update takes a ready-made request, so the caller chooses every
        // field.
        network.update(request = request, onResult = onResult)
    }

    suspend fun list(
        businessId: String,
        event: String = "",
        channel: String = "",
        language: String = "",
        page: Int = 1,
        limit: Int = 50,
        onResult: (NotificationTemplateListResponse?) -> Unit,
    ) {
        // With only businessId given, the request carries page 1, limit 50 and empty strings for
        // event, channel and language.
        val request = RetrieveNotificationTemplateRequest(
            businessId = businessId,
            event = event,
            channel = channel,
            language = language,
            page = page,
            limit = limit,
        )
        // The wrapper passes the response on unchanged, null included. It does not put the
        // returned templates into the repository, so templates is not refreshed by this call.
        network.retrieve(request = request, onResult = { response ->
            response?.payload?.templates
            onResult(response)
        })
    }

    suspend fun delete(
        id: String,
        businessId: String,
        onResult: (NotificationTemplateResponse?) -> Unit,
    ) {
        // Both id and businessId go into the request; no other field is sent.
        val request = DeleteNotificationTemplateRequest(id = id, businessId = businessId)
        network.delete(request = request, onResult = onResult)
    }

    suspend fun render(
        id: String,
        businessId: String,
        variables: Map<String, String> = emptyMap(),
        onResult: (NotificationTemplateRenderResponse?) -> Unit,
    ) {
        // Variables default to an empty map, so a render with no arguments sends no substitution
        // values.
        val request = RenderNotificationTemplateRequest(
            id = id,
            businessId = businessId,
            variables = variables,
        )
        network.render(request = request, onResult = onResult)
    }

    suspend fun preview(
        businessId: String,
        title: String = "",
        body: String = "",
        htmlBody: String = "",
        variables: Map<String, String> = emptyMap(),
        onResult: (NotificationTemplateRenderResponse?) -> Unit,
    ) {
        // Preview sends raw title, body and htmlBody text instead of a stored template id. Its
        // response has the same type as render's.
        val request = PreviewNotificationTemplateRequest(
            businessId = businessId,
            title = title,
            body = body,
            htmlBody = htmlBody,
            variables = variables,
        )
        network.preview(request = request, onResult = onResult)
    }

    // ── Async (Result-based) API ──────────────────────────────────────

    suspend fun createAsync(
        businessId: String,
        name: String,
        event: String,
        channel: String = "PUSH",
        subject: String = "",
        title: String = "",
        body: String = "",
        htmlBody: String = "",
        variables: List<String> = emptyList(),
        language: String = "en",
        isDefault: Boolean = false,
    ): Result<NotificationTemplateResponse?> {
        // Uses the same defaults and field mapping as create: channel "PUSH", language "en",
        // isDefault false. A change to one must be made in both so the two APIs send identical
        // requests.
        val request = CreateNotificationTemplateRequest(
            businessId = businessId,
            name = name,
            event = event,
            channel = channel,
            subject = subject,
            title = title,
            body = body,
            htmlBody = htmlBody,
            variables = variables,
            language = language,
            isDefault = isDefault,
        )
        // Results come back through the returned Result instead of a callback, so callers handle
        // both outcomes at the call site.
        return concreteNetwork.createAsync(request)
    }

    suspend fun updateAsync(request: UpdateNotificationTemplateRequest): Result<NotificationTemplateResponse?> {
        // Like update, this forwards a caller-built request without changing it.
        return concreteNetwork.updateAsync(request)
    }

    suspend fun listAsync(
        businessId: String,
        event: String = "",
        channel: String = "",
        language: String = "",
        page: Int = 1,
        limit: Int = 50,
    ): Result<NotificationTemplateListResponse?> {
        // Default paging and filters match list: page 1, limit 50, empty filter strings.
        val request = RetrieveNotificationTemplateRequest(
            businessId = businessId,
            event = event,
            channel = channel,
            language = language,
            page = page,
            limit = limit,
        )
        // Goes through retrieveAsync on the concrete network. As with list, the repository is not
        // updated here.
        return concreteNetwork.retrieveAsync(request)
    }

    suspend fun deleteAsync(
        id: String,
        businessId: String,
    ): Result<NotificationTemplateResponse?> {
        val request = DeleteNotificationTemplateRequest(id = id, businessId = businessId)
        // Same request shape as delete, returned as a Result.
        return concreteNetwork.deleteAsync(request)
    }

    suspend fun renderAsync(
        id: String,
        businessId: String,
        variables: Map<String, String> = emptyMap(),
    ): Result<NotificationTemplateRenderResponse?> {
        val request = RenderNotificationTemplateRequest(
            id = id,
            businessId = businessId,
            variables = variables,
        )
        // Same request as render, with variables defaulting to an empty map.
        return concreteNetwork.renderAsync(request)
    }

    suspend fun previewAsync(
        businessId: String,
        title: String = "",
        body: String = "",
        htmlBody: String = "",
        variables: Map<String, String> = emptyMap(),
    ): Result<NotificationTemplateRenderResponse?> {
        val request = PreviewNotificationTemplateRequest(
            businessId = businessId,
            title = title,
            body = body,
            htmlBody = htmlBody,
            variables = variables,
        )
        // Same request fields and defaults as preview, returned as a Result.
        return concreteNetwork.previewAsync(request)
    }
}
