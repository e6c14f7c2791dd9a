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
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.network.AppJson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform

/*
 * Network client for WhatsApp configs, templates and messages.
 * Each method launches a coroutine on the network scope and hands the response
 * to the caller's callback.
 */
class WhatsBaseNetwork : IWhatsBaseNetwork {
    companion object {
        /**
         * Resolves the instance from the global Koin container, so a WhatsBaseNetwork definition
         * must be registered before the first call, or Koin throws.
         */
        fun shared(): WhatsBaseNetwork = KoinPlatform.getKoin().get<WhatsBaseNetwork>()
    }

    /**
     * Shares the app-wide Json configuration, so encoding settings stay consistent with the rest
     * of the network layer.
     */
    val json: Json = AppJson.json

    /**
     * SupervisorJob keeps one failed request from cancelling the others running on this scope. An
     * exception that escapes a routine is logged under the WhatsAppNetwork tag instead of crashing
     * the app. This scope is never cancelled here, so requests keep running for the life of this
     * object.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler("WhatsAppNetwork"))

    override fun createConfig(request: CreateWhatsAppConfigRequest, onResult: (CreateWhatsAppConfigResponse) -> Unit) {
        // Returns at once without a Job, so callers cannot cancel or await the request and only
        // hear back through onResult. Since the work starts on Dispatchers.Default, callers should
        // not assume onResult runs on the UI thread.
        scope.launch { createConfigRoutine(onResult, request) }
    }

    override fun updateConfig(request: UpdateWhatsAppConfigRequest, onResult: (UpdateWhatsAppConfigResponse) -> Unit) {
        scope.launch { updateConfigRoutine(onResult, request) }
    }

    override fun retrieveConfig(request: RetrieveWhatsAppConfigRequest, onResult: (RetrieveWhatsAppConfigResponse) -> Unit) {
        scope.launch { retrieveConfigRoutine(onResult, request) }
    }

    /**
     * Unlike the other calls, this one takes a bare businessId rather than a request object.
     */
    override fun deleteConfig(businessId: String, onResult: (DeleteWhatsAppConfigResponse) -> Unit) {
        scope.launch { deleteConfigRoutine(onResult, businessId) }
    }

    override fun createTemplate(request: CreateWhatsAppTemplateRequest, onResult: (CreateWhatsAppTemplateResponse) -> Unit) {
        scope.launch { createTemplateRoutine(onResult, request) }
    }

    override fun updateTemplate(request: UpdateWhatsAppTemplateRequest, onResult: (UpdateWhatsAppTemplateResponse) -> Unit) {
        scope.launch { updateTemplateRoutine(onResult, request) }
    }

    override fun retrieveTemplates(request: RetrieveWhatsAppTemplatesRequest, onResult: (RetrieveWhatsAppTemplatesResponse) -> Unit) {
        scope.launch { retrieveTemplatesRoutine(onResult, request) }
    }

    override fun deleteTemplate(request: DeleteWhatsAppTemplateRequest, onResult: (DeleteWhatsAppTemplateResponse) -> Unit) {
        scope.launch { deleteTemplateRoutine(onResult, request) }
    }

    override fun syncTemplates(request: SyncWhatsAppTemplatesRequest, onResult: (SyncWhatsAppTemplatesResponse) -> Unit) {
        scope.launch { syncTemplatesRoutine(onResult, request) }
    }

    override fun sendMessage(request: SendWhatsAppMessageRequest, onResult: (SendWhatsAppMessageResponse) -> Unit) {
        scope.launch { sendMessageRoutine(onResult, request) }
    }

    override fun sendTemplateMessage(request: SendWhatsAppTemplateMessageRequest, onResult: (SendWhatsAppTemplateMessageResponse) -> Unit) {
        scope.launch { sendTemplateMessageRoutine(onResult, request) }
    }

    override fun sendBulkTemplateMessage(request: SendBulkWhatsAppTemplateMessageRequest, onResult: (SendBulkWhatsAppTemplateMessageResponse) -> Unit) {
        scope.launch { sendBulkTemplateMessageRoutine(onResult, request) }
    }

    override fun retrieveMessages(request: RetrieveWhatsAppMessagesRequest, onResult: (RetrieveWhatsAppMessagesResponse) -> Unit) {
        scope.launch { retrieveMessagesRoutine(onResult, request) }
    }

}
