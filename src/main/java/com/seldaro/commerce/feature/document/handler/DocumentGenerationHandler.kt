/*
 * Keeps the client-side lists of document configs, templates and generated documents, plus the
 * last generated document and a loading flag. Each is a private MutableStateFlow exposed
 * read-only. Every public method starts a coroutine on one shared scope and sends a single request
 * through DocumentNetwork. In the response callback it replaces, appends to, maps over or filters
 * the matching list, logs, and sets the loading flag back to false. A null response or null
 * payload leaves the stored state as it was and only logs an error.
 */
package com.seldaro.commerce.feature.document.handler

import com.seldaro.core.feature.document.model.DocumentConfig
import com.seldaro.core.feature.document.model.DocumentTemplate
import com.seldaro.core.feature.document.model.GeneratedDocument
import com.seldaro.core.feature.document.network.CreateDocumentConfigRequest
import com.seldaro.core.feature.document.network.CreateDocumentTemplateRequest
import com.seldaro.core.feature.document.network.DeleteDocumentConfigRequest
import com.seldaro.core.feature.document.network.DeleteDocumentTemplateRequest
import com.seldaro.core.feature.document.network.DocumentConfigListResponse
import com.seldaro.core.feature.document.network.DocumentConfigResponse
import com.seldaro.core.feature.document.network.DocumentNetwork
import com.seldaro.core.feature.document.network.DocumentTemplateListResponse
import com.seldaro.core.feature.document.network.DocumentTemplateResponse
import com.seldaro.core.feature.document.network.GenerateDocumentRequest
import com.seldaro.core.feature.document.network.GeneratedDocumentListResponse
import com.seldaro.core.feature.document.network.GeneratedDocumentResponse
import com.seldaro.core.feature.document.network.RetrieveAllDocumentTemplatesRequest
import com.seldaro.core.feature.document.network.RetrieveAllGeneratedDocumentsRequest
import com.seldaro.core.feature.document.network.RetrieveDocumentConfigRequest
import com.seldaro.core.feature.document.network.RetrieveGeneratedDocumentRequest
import com.seldaro.core.feature.document.network.UpdateDocumentConfigRequest
import com.seldaro.core.feature.document.network.UpdateDocumentTemplateRequest
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.log.SeldaroLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.koin.mp.KoinPlatform

class DocumentGenerationHandler {

    /**
     * Resolved from Koin when the handler is constructed, so a DocumentNetwork binding must
     * already be registered by then, or construction fails.
     */
    private val network: DocumentNetwork = KoinPlatform.getKoin().get()
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope and its other children. The
     * handler from SeldaroScope is built with TAG, and work runs on Dispatchers.Default.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler(TAG)
    )

    /**
     * One flag serves every operation. Each method sets it to true before its request, and each
     * callback sets it to false in both branches. With two calls in flight, whichever callback
     * finishes first sets it to false even though the other is still pending.
     */
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    /**
     * Replaced wholesale by fetchConfigs. createConfig, updateConfig and deleteConfig edit the
     * current value, so they act on whatever was last fetched.
     */
    private val _configs = MutableStateFlow<List<DocumentConfig>>(emptyList())
    val configs: StateFlow<List<DocumentConfig>> = _configs.asStateFlow()

    private val _templates = MutableStateFlow<List<DocumentTemplate>>(emptyList())
    val templates: StateFlow<List<DocumentTemplate>> = _templates.asStateFlow()

    /**
     * fetchAllGenerated replaces this with one page, and generateDocument appends to it. A new
     * document therefore lands at the end of the last page that was loaded.
     */
    private val _generatedDocuments = MutableStateFlow<List<GeneratedDocument>>(emptyList())
    val generatedDocuments: StateFlow<List<GeneratedDocument>> = _generatedDocuments.asStateFlow()

    /**
     * Stays null until generateDocument or fetchGeneratedDocument gets a non-null payload. After
     * that it holds whichever of the two finished last.
     */
    private val _lastGenerated = MutableStateFlow<GeneratedDocument?>(null)
    val lastGenerated: StateFlow<GeneratedDocument?> = _lastGenerated.asStateFlow()

    /**
     * businessId and type are passed unchanged into the request; type defaults to null.
     */
    fun fetchConfigs(businessId: String, type: String? = null) {
        scope.launch {
            _isLoading.value = true
            network.retrieveConfig(
                RetrieveDocumentConfigRequest(businessId, type)
            ) { response: DocumentConfigListResponse? ->
                val payload = response?.payload
                // On a null payload the previous list is kept rather than cleared, so stale data
                // stays visible after a failed refresh.
                if (payload != null) {
                    _configs.value = payload
                    SeldaroLogger.d(TAG, "fetchConfigs: ${payload.size} configs loaded")
                } else {
                    SeldaroLogger.e(TAG, "fetchConfigs: null result")
                }
                // This runs after both branches, so the flag is released whether or not data
                // arrived.
                _isLoading.value = false
            }
        }
    }

    fun createConfig(config: DocumentConfig) {
        scope.launch {
            _isLoading.value = true
            network.createConfig(
                CreateDocumentConfigRequest(config)
            ) { response: DocumentConfigResponse? ->
                val payload = response?.payload
                if (payload != null) {
                    // Appends without checking ids. For example, [a, b] plus c gives [a, b, c],
                    // and if c's id already exists the list holds it twice.
                    _configs.value = _configs.value + payload
                    SeldaroLogger.d(TAG, "createConfig: success")
                } else {
                    SeldaroLogger.e(TAG, "createConfig: null result")
                }
                _isLoading.value = false
            }
        }
    }

    fun updateConfig(configId: String, config: DocumentConfig) {
        scope.launch {
            _isLoading.value = true
            network.updateConfig(
                UpdateDocumentConfigRequest(configId, config)
            ) { response: DocumentConfigResponse? ->
                val payload = response?.payload
                if (payload != null) {
                    // Matches on the configId argument, not on payload.id. For example, with [x(id
                    // 1), y(id 2)] and configId 2 the result is [x, payload]. If no id matches,
                    // the contents are unchanged.
                    _configs.value = _configs.value.map { if (it.id == configId) payload else it }
                    SeldaroLogger.d(TAG, "updateConfig: success")
                } else {
                    SeldaroLogger.e(TAG, "updateConfig: null result")
                }
                _isLoading.value = false
            }
        }
    }

    /**
     * Removes the entry with configId from the local list once the server answers.
     */
    fun deleteConfig(configId: String) {
        scope.launch {
            _isLoading.value = true
            network.deleteConfig(
                DeleteDocumentConfigRequest(configId)
            ) { response: DocumentConfigResponse? ->
                if (response != null) {
                    // filter drops every entry whose id equals configId, and does nothing if none
                    // matches.
                    _configs.value = _configs.value.filter { it.id != configId }
                    SeldaroLogger.d(TAG, "deleteConfig: success")
                } else {
                    SeldaroLogger.e(TAG, "deleteConfig: null result")
                }
                _isLoading.value = false
            }
        }
    }

    /**
     * Same flow as fetchConfigs, applied to the templates list.
     */
    fun fetchTemplates(businessId: String, type: String? = null) {
        scope.launch {
            _isLoading.value = true
            network.retrieveAllTemplates(
                RetrieveAllDocumentTemplatesRequest(businessId, type)
            ) { response: DocumentTemplateListResponse? ->
                val payload = response?.payload
                if (payload != null) {
                    _templates.value = payload
                    SeldaroLogger.d(TAG, "fetchTemplates: ${payload.size} templates loaded")
                } else {
                    SeldaroLogger.e(TAG, "fetchTemplates: null result")
                }
                _isLoading.value = false
            }
        }
    }

    fun createTemplate(template: DocumentTemplate) {
        scope.launch {
            _isLoading.value = true
            network.createTemplate(
                CreateDocumentTemplateRequest(template)
            ) { response: DocumentTemplateResponse? ->
                val payload = response?.payload
                if (payload != null) {
                    // Appends in the same way as createConfig, with no check for duplicate ids.
                    _templates.value = _templates.value + payload
                    SeldaroLogger.d(TAG, "createTemplate: success")
                } else {
                    SeldaroLogger.e(TAG, "createTemplate: null result")
                }
                _isLoading.value = false
            }
        }
    }

    fun updateTemplate(templateId: String, template: DocumentTemplate) {
        scope.launch {
            _isLoading.value = true
            network.updateTemplate(
                UpdateDocumentTemplateRequest(templateId, template)
            ) { response: DocumentTemplateResponse? ->
                val payload = response?.payload
                if (payload != null) {
                    // Replaces by the templateId argument, so a payload returned with a different
                    // id still takes that slot.
                    _templates.value = _templates.value.map { if (it.id == templateId) payload else it }
                    SeldaroLogger.d(TAG, "updateTemplate: success")
                } else {
                    SeldaroLogger.e(TAG, "updateTemplate: null result")
                }
                _isLoading.value = false
            }
        }
    }

    fun deleteTemplate(templateId: String) {
        scope.launch {
            _isLoading.value = true
            // Like deleteConfig, success depends only on a non-null response.
            network.deleteTemplate(
                DeleteDocumentTemplateRequest(templateId)
            ) { response: DocumentTemplateResponse? ->
                if (response != null) {
                    _templates.value = _templates.value.filter { it.id != templateId }
                    SeldaroLogger.d(TAG, "deleteTemplate: success")
                } else {
                    SeldaroLogger.e(TAG, "deleteTemplate: null result")
                }
                _isLoading.value = false
            }
        }
    }

    /**
     * configId and templateId default to null, and referenceId and referenceType default to empty
     * strings. All are forwarded in the order GenerateDocumentRequest takes them.
     */
    fun generateDocument(
        businessId: String,
        type: String,
        configId: String? = null,
        templateId: String? = null,
        referenceId: String = "",
        referenceType: String = "",
    ) {
        scope.launch {
            _isLoading.value = true
            network.generate(
                GenerateDocumentRequest(
                    businessId,
                    type,
                    configId,
                    templateId,
                    referenceId,
                    referenceType,
                )
            ) { response: GeneratedDocumentResponse? ->
                val payload = response?.payload
                if (payload != null) {
                    // The result is published to lastGenerated before it is appended, so a
                    // collector of lastGenerated can see it before generatedDocuments contains it.
                    _lastGenerated.value = payload
                    _generatedDocuments.value = _generatedDocuments.value + payload
                    // Logs the payload's url so each generation can be traced.
                    SeldaroLogger.d(TAG, "generateDocument: success, url=${payload.url}")
                } else {
                    SeldaroLogger.e(TAG, "generateDocument: null result")
                }
                _isLoading.value = false
            }
        }
    }

    /**
     * Loads one document by id.
     */
    fun fetchGeneratedDocument(documentId: String) {
        scope.launch {
            _isLoading.value = true
            network.retrieveGenerated(
                RetrieveGeneratedDocumentRequest(documentId)
            ) { response: GeneratedDocumentResponse? ->
                val payload = response?.payload
                if (payload != null) {
                    // Only lastGenerated is updated; the generatedDocuments list is left unchanged
                    // by a single fetch.
                    _lastGenerated.value = payload
                    SeldaroLogger.d(TAG, "fetchGeneratedDocument: success")
                } else {
                    SeldaroLogger.e(TAG, "fetchGeneratedDocument: null result")
                }
                _isLoading.value = false
            }
        }
    }

    /**
     * page defaults to 0 and limit to 50, and both go straight into the request. The list is
     * replaced, not merged, so loading page 1 discards page 0.
     */
    fun fetchAllGenerated(businessId: String, type: String? = null, page: Int = 0, limit: Int = 50) {
        scope.launch {
            _isLoading.value = true
            network.retrieveAllGenerated(
                RetrieveAllGeneratedDocumentsRequest(
                    businessId,
                    type,
                    page,
                    limit,
                )
            ) { response: GeneratedDocumentListResponse? ->
                val payload = response?.payload
                if (payload != null) {
                    // A successful empty payload clears the list, while a null payload leaves it
                    // as it was.
                    _generatedDocuments.value = payload
                    SeldaroLogger.d(TAG, "fetchAllGenerated: ${payload.size} documents loaded")
                } else {
                    SeldaroLogger.e(TAG, "fetchAllGenerated: null result")
                }
                _isLoading.value = false
            }
        }
    }

    companion object {
        /**
         * Used both as the log tag and as the label given to the scope's exception handler.
         */
        private const val TAG = "DocumentGenerationHandler"

        /**
         * Returns whatever Koin resolves for this class. Callers see the same flows only if Koin
         * hands back a single shared instance.
         */
        fun shared(): DocumentGenerationHandler {
            return KoinPlatform.getKoin().get()
        }
    }
}
