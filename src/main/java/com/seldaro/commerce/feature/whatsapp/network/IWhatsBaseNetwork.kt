/*
 * Declares the WhatsApp network operations in two forms. The callback methods pass a nullable
 * response to onResult, and the suspending Async methods return a Kotlin Result. The callbacks
 * cover configuration create, read, update and delete; template create, read, update, delete and
 * sync; single, template and bulk template sends; and message retrieval. The Async set mirrors ten
 * of these calls. deleteConfig, updateTemplate and deleteTemplate exist only as callbacks. Callers
 * pick one style per call, and nothing here ties the two forms together.
 */
package com.seldaro.commerce.feature.whatsapp.network

import com.seldaro.core.feature.whatsapp.network.CreateWhatsAppConfigRequest
import com.seldaro.core.feature.whatsapp.network.CreateWhatsAppConfigResponse
import com.seldaro.core.feature.whatsapp.network.CreateWhatsAppTemplateRequest
import com.seldaro.core.feature.whatsapp.network.CreateWhatsAppTemplateResponse
import com.seldaro.core.feature.whatsapp.network.DeleteWhatsAppConfigResponse
import com.seldaro.core.feature.whatsapp.network.DeleteWhatsAppTemplateRequest
import com.seldaro.core.feature.whatsapp.network.DeleteWhatsAppTemplateResponse
import com.seldaro.core.feature.whatsapp.network.RetrieveWhatsAppConfigRequest
import com.seldaro.core.feature.whatsapp.network.RetrieveWhatsAppConfigResponse
import com.seldaro.core.feature.whatsapp.network.RetrieveWhatsAppMessagesRequest
import com.seldaro.core.feature.whatsapp.network.RetrieveWhatsAppMessagesResponse
import com.seldaro.core.feature.whatsapp.network.RetrieveWhatsAppTemplatesRequest
import com.seldaro.core.feature.whatsapp.network.RetrieveWhatsAppTemplatesResponse
import com.seldaro.core.feature.whatsapp.network.SendBulkWhatsAppTemplateMessageRequest
import com.seldaro.core.feature.whatsapp.network.SendBulkWhatsAppTemplateMessageResponse
import com.seldaro.core.feature.whatsapp.network.SendWhatsAppMessageRequest
import com.seldaro.core.feature.whatsapp.network.SendWhatsAppMessageResponse
import com.seldaro.core.feature.whatsapp.network.SendWhatsAppTemplateMessageRequest
import com.seldaro.core.feature.whatsapp.network.SendWhatsAppTemplateMessageResponse
import com.seldaro.core.feature.whatsapp.network.SyncWhatsAppTemplatesRequest
import com.seldaro.core.feature.whatsapp.network.SyncWhatsAppTemplatesResponse
import com.seldaro.core.feature.whatsapp.network.UpdateWhatsAppConfigRequest
import com.seldaro.core.feature.whatsapp.network.UpdateWhatsAppConfigResponse
import com.seldaro.core.feature.whatsapp.network.UpdateWhatsAppTemplateRequest
import com.seldaro.core.feature.whatsapp.network.UpdateWhatsAppTemplateResponse

interface IWhatsBaseNetwork {
    /**
     * In the callback form, a null response is the only sign that no response arrived. The Async
     * form carries a failure inside Result instead.
     */
    fun retrieveConfig(request: RetrieveWhatsAppConfigRequest, onResult: (RetrieveWhatsAppConfigResponse?) -> Unit)
    fun createConfig(request: CreateWhatsAppConfigRequest, onResult: (CreateWhatsAppConfigResponse?) -> Unit)
    fun updateConfig(request: UpdateWhatsAppConfigRequest, onResult: (UpdateWhatsAppConfigResponse?) -> Unit)
    /**
     * Takes a bare businessId rather than a request object, unlike every other call in this
     * interface.
     */
    fun deleteConfig(businessId: String, onResult: (DeleteWhatsAppConfigResponse?) -> Unit)
    fun retrieveTemplates(request: RetrieveWhatsAppTemplatesRequest, onResult: (RetrieveWhatsAppTemplatesResponse?) -> Unit)
    fun createTemplate(request: CreateWhatsAppTemplateRequest, onResult: (CreateWhatsAppTemplateResponse?) -> Unit)
    fun updateTemplate(request: UpdateWhatsAppTemplateRequest, onResult: (UpdateWhatsAppTemplateResponse?) -> Unit)
    /**
     * Template deletion has no Async counterpart, so callers must use this callback form.
     */
    fun deleteTemplate(request: DeleteWhatsAppTemplateRequest, onResult: (DeleteWhatsAppTemplateResponse?) -> Unit)
    /**
     * Sync has both a callback form and an Async form, and both take the same
     * SyncWhatsAppTemplatesRequest.
     */
    fun syncTemplates(request: SyncWhatsAppTemplatesRequest, onResult: (SyncWhatsAppTemplatesResponse?) -> Unit)
    fun sendTemplateMessage(request: SendWhatsAppTemplateMessageRequest, onResult: (SendWhatsAppTemplateMessageResponse?) -> Unit)
    fun sendMessage(request: SendWhatsAppMessageRequest, onResult: (SendWhatsAppMessageResponse?) -> Unit)
    fun retrieveMessages(request: RetrieveWhatsAppMessagesRequest, onResult: (RetrieveWhatsAppMessagesResponse?) -> Unit)
    /**
     * The bulk template send has its own request and response types, separate from the single
     * template send above.
     */
    fun sendBulkTemplateMessage(request: SendBulkWhatsAppTemplateMessageRequest, onResult: (SendBulkWhatsAppTemplateMessageResponse?) -> Unit)

    /**
     * Because each Async method returns Result, callers check outcomes with Result accessors such
     * as getOrNull, onSuccess or onFailure instead of testing for null.
     */
    suspend fun createConfigAsync(request: CreateWhatsAppConfigRequest): Result<CreateWhatsAppConfigResponse>

    /**
     * Config update is paired in both styles, while config deletion is callback-only.
     */
    suspend fun updateConfigAsync(request: UpdateWhatsAppConfigRequest): Result<UpdateWhatsAppConfigResponse>

    suspend fun retrieveConfigAsync(request: RetrieveWhatsAppConfigRequest): Result<RetrieveWhatsAppConfigResponse>

    suspend fun createTemplateAsync(request: CreateWhatsAppTemplateRequest): Result<CreateWhatsAppTemplateResponse>

    /**
     * Returns the same RetrieveWhatsAppTemplatesResponse type that the callback form delivers,
     * wrapped in Result.
     */
    suspend fun retrieveTemplatesAsync(request: RetrieveWhatsAppTemplatesRequest): Result<RetrieveWhatsAppTemplatesResponse>

    suspend fun syncTemplatesAsync(request: SyncWhatsAppTemplatesRequest): Result<SyncWhatsAppTemplatesResponse>

    suspend fun sendMessageAsync(request: SendWhatsAppMessageRequest): Result<SendWhatsAppMessageResponse>

    suspend fun sendTemplateMessageAsync(request: SendWhatsAppTemplateMessageRequest): Result<SendWhatsAppTemplateMessageResponse>

    /**
     * Bulk sending is available as both a callback and an Async call, unlike template update and
     * delete.
     */
    suspend fun sendBulkTemplateMessageAsync(request: SendBulkWhatsAppTemplateMessageRequest): Result<SendBulkWhatsAppTemplateMessageResponse>

    /**
     * Message retrieval is the last paired call. Its Result wraps the same response type that
     * retrieveMessages passes to onResult.
     */
    suspend fun retrieveMessagesAsync(request: RetrieveWhatsAppMessagesRequest): Result<RetrieveWhatsAppMessagesResponse>
}
