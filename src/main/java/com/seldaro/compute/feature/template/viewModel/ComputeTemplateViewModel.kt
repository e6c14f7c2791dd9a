/*
 * Exposes compute template operations to the UI by passing each request to ComputeTemplateNetwork
 * and reporting the outcome two ways: through the repository's state flows and through a callback
 * supplied per call. Every operation follows the same sequence: mark loading locally and in the
 * repository, clear the repository error, send the request, then on completion stop loading and
 * launch a per-operation handler before branching on whether the response carried a payload. The
 * flow properties read straight through to the single repository, so observers of this view model
 * and of the repository see the same values. Callers learn the result either as a Boolean or as
 * the returned object, where null means failure.
 */
package com.seldaro.compute.feature.template.viewModel

import com.seldaro.compute.feature.job.model.ComputeJob
import com.seldaro.compute.feature.template.model.ComputeTemplate
import com.seldaro.compute.feature.template.model.CreateComputeTemplateRequest
import com.seldaro.compute.feature.template.model.InstallComputeTemplateRequest
import com.seldaro.compute.feature.template.model.ListComputeTemplatesRequest
import com.seldaro.compute.feature.template.model.ListMarketplaceComputeTemplatesRequest
import com.seldaro.compute.feature.template.model.RetrieveComputeTemplateRequest
import com.seldaro.compute.feature.template.model.ReviewComputeTemplateRequest
import com.seldaro.compute.feature.template.model.SubmitFromTemplateRequest
import com.seldaro.compute.feature.template.model.SubmitTemplateForReviewRequest
import com.seldaro.compute.feature.template.network.ComputeTemplateNetwork
import com.seldaro.compute.feature.template.repository.ComputeTemplateRepository
import com.seldaro.core.app.AppViewModel
import com.seldaro.core.log.SeldaroLogger
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.koin.mp.KoinPlatform

/**
 * ComputeTemplateViewModel
 * ViewModel wrapping [ComputeTemplateRepository].
 */
class ComputeTemplateViewModel : AppViewModel() {

    companion object {
        /**
         * Tags every failure line that the methods below write to SeldaroLogger.
         */
        private const val TAG = "ComputeTemplateViewModel"
    }

    // Resolved once from the Koin root scope
    val repository: ComputeTemplateRepository =
        KoinPlatform.getKoin().scopeRegistry.rootScope.get<ComputeTemplateRepository>()

    // ─────────────────────────────────────────────────────────────────────────
    // StateFlows
    // ─────────────────────────────────────────────────────────────────────────

    val allTemplates: StateFlow<List<ComputeTemplate>>
        get() = repository.allTemplates

    /**
     * Like allTemplates, each getter returns the repository's own flow on every access, so
     * collectors subscribe to repository state directly and this class adds no caching or mapping.
     */
    val currentTemplate: StateFlow<ComputeTemplate?>
        get() = repository.currentTemplate

    val marketplaceTemplates: StateFlow<List<ComputeTemplate>>
        get() = repository.marketplaceTemplates

    /**
     * Backed by repository.isLoading, which every method below sets to true before sending its
     * request.
     */
    val templateIsLoading: StateFlow<Boolean>
        get() = repository.isLoading

    /**
     * Every method below resets this to null before its request, so a message left by an earlier
     * failure is not shown while a new request is running.
     */
    val error: StateFlow<String?>
        get() = repository.error

    // ─────────────────────────────────────────────────────────────────────────
    // Network methods
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * List templates.
     * [callBack] receives `true` on success, `false` on failure.
     */
    fun listTemplates(
        request: ListComputeTemplatesRequest,
        callBack: (Boolean) -> Unit,
    ) {
        // startLoading runs synchronously before the coroutine is launched, so the view model's
        // own loading state is already set when listTemplates returns, even before
        // repository.emitIsLoading runs.
        startLoading()
        scope.launch {
            // The repository flag and error are reset inside the coroutine and ahead of the
            // request, so observers see a loading state with no stale error while the call is in
            // flight.
            repository.emitIsLoading(true)
            repository.emitError(null)
            // The request is callback based: the lambda receives a response that may be null, and
            // each repository step inside it is launched on scope rather than run inline.
            ComputeTemplateNetwork.shared().listTemplates(request) { response ->
                stopLoading()

                /** Start */
                scope.launch { emitListTemplatesNotLoading() }

                // Failure covers two cases: no response at all, or a response whose payload is
                // null. A response carrying an empty list still counts as success, since only null
                // is rejected.
                val payload: List<ComputeTemplate>? = response?.payload

                if (payload != null) {
                    // callBack runs after the success handler, so repository flows such as
                    // allTemplates hold their new values while callBack executes.
                    /** Did Succeed */
                    scope.launch {
                        emitListTemplates(payload)
                        callBack(true)
                    }
                } else {
                    // The same log text is written both for a missing response and for a response
                    // without a payload.
                    SeldaroLogger.e(TAG, "listTemplates: null response")
                    /** Did Fail */
                    scope.launch { emitListTemplatesError(response) }
                    // Unlike the success branch, callBack(false) runs directly rather than inside
                    // the launched coroutine, so it does not wait for emitListTemplatesError to
                    // run.
                    callBack(false)
                }
            }
        }
    }

    /**
     * Retrieve template.
     * [callBack] receives `true` on success, `false` on failure.
     */
    fun retrieveTemplate(
        request: RetrieveComputeTemplateRequest,
        callBack: (Boolean) -> Unit,
    ) {
        // Follows the same sequence as listTemplates; only the payload type, a single
        // ComputeTemplate, and the handler names differ.
        startLoading()
        scope.launch {
            repository.emitIsLoading(true)
            repository.emitError(null)
            ComputeTemplateNetwork.shared().retrieveTemplate(request) { response ->
                stopLoading()

                /** Start */
                scope.launch { emitRetrieveTemplateNotLoading() }

                val payload: ComputeTemplate? = response?.payload

                if (payload != null) {
                    /** Did Succeed */
                    scope.launch {
                        emitRetrieveTemplate(payload)
                        // Because this follows emitRetrieveTemplate in the same coroutine,
                        // callBack(true) is invoked only after that call has returned.
                        callBack(true)
                    }
                } else {
                    SeldaroLogger.e(TAG, "retrieveTemplate: null response")
                    /** Did Fail */
                    scope.launch { emitRetrieveTemplateError(response) }
                    // Called directly, without waiting for emitRetrieveTemplateError.
                    callBack(false)
                }
            }
        }
    }

    /**
     * Create template.
     * [callBack] receives `true` on success, `false` on failure.
     */
    fun createTemplate(
        request: CreateComputeTemplateRequest,
        callBack: (Boolean) -> Unit,
    ) {
        // Same sequence again; here the success handler receives the newly created template.
        startLoading()
        scope.launch {
            repository.emitIsLoading(true)
            repository.emitError(null)
            ComputeTemplateNetwork.shared().createTemplate(request) { response ->
                stopLoading()

                /** Start */
                scope.launch { createTemplateStopLoading() }

                val payload: ComputeTemplate? = response?.payload

                if (payload != null) {
                    /** Did Succeed */
                    scope.launch {
                        createTemplateUpdateLists(payload)
                        // Runs after createTemplateUpdateLists returns, inside the same coroutine.
                        callBack(true)
                    }
                } else {
                    SeldaroLogger.e(TAG, "createTemplate: null response")
                    /** Did Fail */
                    scope.launch { createTemplateEmitError(response) }
                    // Called directly, without waiting for createTemplateEmitError.
                    callBack(false)
                }
            }
        }
    }

    /**
     * Submit from template.
     * [callBack] receives the [ComputeJob] on success, null on failure.
     */
    fun submitFromTemplate(
        request: SubmitFromTemplateRequest,
        callBack: (ComputeJob?) -> Unit,
    ) {
        // Differs from the Boolean methods: the caller receives the created ComputeJob itself, and
        // no repository handler is launched on success.
        startLoading()
        scope.launch {
            repository.emitIsLoading(true)
            repository.emitError(null)
            ComputeTemplateNetwork.shared().submitFromTemplate(request) { response ->
                stopLoading()

                /** Start */
                scope.launch { emitSubmitFromTemplateLoading() }

                val payload: ComputeJob? = response?.payload

                if (payload != null) {
                    // The job reaches callBack synchronously inside the network completion lambda,
                    // while emitSubmitFromTemplateLoading was only launched, so that handler may
                    // not have run yet.
                    callBack(payload)
                } else {
                    SeldaroLogger.e(TAG, "submitFromTemplate: null response")
                    /** Did Fail */
                    scope.launch { emitSubmitFromTemplateError(response) }
                    // null is the failure signal, so callers must treat null as failure and look
                    // for a reason in error.
                    callBack(null)
                }
            }
        }
    }

    /**
     * Submit for review.
     * [callBack] receives `true` on success, `false` on failure.
     */
    fun submitForReview(
        request: SubmitTemplateForReviewRequest,
        callBack: (Boolean) -> Unit,
    ) {
        // Same sequence as createTemplate, with the returned template passed to
        // emitSubmitForReviewTemplate.
        startLoading()
        scope.launch {
            repository.emitIsLoading(true)
            repository.emitError(null)
            ComputeTemplateNetwork.shared().submitForReview(request) { response ->
                stopLoading()

                /** Start */
                scope.launch { emitSubmitForReviewLoading() }

                val payload: ComputeTemplate? = response?.payload

                if (payload != null) {
                    /** Did Succeed */
                    scope.launch {
                        emitSubmitForReviewTemplate(payload)
                        // Runs only after emitSubmitForReviewTemplate returns in this coroutine.
                        callBack(true)
                    }
                } else {
                    SeldaroLogger.e(TAG, "submitForReview: null response")
                    /** Did Fail */
                    scope.launch { emitSubmitForReviewError(response) }
                    // Called directly, without waiting for emitSubmitForReviewError.
                    callBack(false)
                }
            }
        }
    }

    /**
     * Review template.
     * [callBack] receives `true` on success, `false` on failure.
     */
    fun reviewTemplate(
        request: ReviewComputeTemplateRequest,
        callBack: (Boolean) -> Unit,
    ) {
        // Same sequence, with emitReviewTemplate as the success handler.
        startLoading()
        scope.launch {
            repository.emitIsLoading(true)
            repository.emitError(null)
            ComputeTemplateNetwork.shared().reviewTemplate(request) { response ->
                stopLoading()

                /** Start */
                scope.launch { emitReviewTemplateNotLoading() }

                val payload: ComputeTemplate? = response?.payload

                if (payload != null) {
                    /** Did Succeed */
                    scope.launch {
                        emitReviewTemplate(payload)
                        // Waits for emitReviewTemplate because both run in one coroutine.
                        callBack(true)
                    }
                } else {
                    SeldaroLogger.e(TAG, "reviewTemplate: null response")
                    /** Did Fail */
                    scope.launch { emitReviewTemplateError(response) }
                    // Called directly, without waiting for emitReviewTemplateError.
                    callBack(false)
                }
            }
        }
    }

    /**
     * List marketplace templates.
     * [callBack] receives `true` on success, `false` on failure.
     */
    fun listMarketplaceTemplates(
        request: ListMarketplaceComputeTemplatesRequest,
        callBack: (Boolean) -> Unit,
    ) {
        // Mirrors listTemplates but feeds the marketplace list; an empty list is still a success.
        startLoading()
        scope.launch {
            repository.emitIsLoading(true)
            repository.emitError(null)
            ComputeTemplateNetwork.shared().listMarketplaceTemplates(request) { response ->
                stopLoading()

                /** Start */
                scope.launch { listMarketplaceTemplatesStopLoading() }

                val payload: List<ComputeTemplate>? = response?.payload

                if (payload != null) {
                    /** Did Succeed */
                    scope.launch {
                        listMarketplaceTemplatesEmitItems(payload)
                        // Runs after listMarketplaceTemplatesEmitItems returns in the same
                        // coroutine.
                        callBack(true)
                    }
                } else {
                    SeldaroLogger.e(TAG, "listMarketplaceTemplates: null response")
                    /** Did Fail */
                    scope.launch { listMarketplaceTemplatesEmitError(response) }
                    // Called directly, without waiting for listMarketplaceTemplatesEmitError.
                    callBack(false)
                }
            }
        }
    }

    /**
     * Install template.
     * [callBack] receives the installed template on success, null on failure.
     */
    fun installTemplate(
        request: InstallComputeTemplateRequest,
        callBack: (ComputeTemplate?) -> Unit,
    ) {
        // Like submitFromTemplate, the caller receives the object itself, here the installed
        // template, and null on failure.
        startLoading()
        scope.launch {
            repository.emitIsLoading(true)
            repository.emitError(null)
            ComputeTemplateNetwork.shared().installTemplate(request) { response ->
                stopLoading()

                /** Start */
                scope.launch { installTemplateStopLoading() }

                val payload: ComputeTemplate? = response?.payload

                if (payload != null) {
                    // Here the order is reversed from the other success paths: callBack receives
                    // the template before installTemplateSetCurrent is even launched, so
                    // repository state it changes may not yet be visible while callBack runs.
                    callBack(payload)
                    /** Did Succeed */
                    scope.launch { installTemplateSetCurrent(payload) }
                } else {
                    SeldaroLogger.e(TAG, "installTemplate: null response")
                    /** Did Fail */
                    scope.launch { installTemplateEmitError(response) }
                    // Called directly, without waiting for installTemplateEmitError; null tells
                    // the caller the install failed.
                    callBack(null)
                }
            }
        }
    }
}
