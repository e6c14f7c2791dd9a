package com.seldaro.commerce.feature.support.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.support.network.AddTicketCommentRequest
import com.seldaro.core.feature.support.network.AssignSupportTicketRequest
import com.seldaro.core.feature.support.network.CloseSupportTicketRequest
import com.seldaro.core.feature.support.network.CreateSupportTicketRequest
import com.seldaro.core.feature.support.network.ReopenSupportTicketRequest
import com.seldaro.core.feature.support.network.ResolveSupportTicketRequest
import com.seldaro.core.feature.support.network.RetrieveSupportTicketsRequest
import com.seldaro.core.feature.support.network.RetrieveTicketCommentsRequest
import com.seldaro.core.feature.support.network.SupportTicketListResponse
import com.seldaro.core.feature.support.network.SupportTicketResponse
import com.seldaro.core.feature.support.network.TicketCommentListResponse
import com.seldaro.core.feature.support.network.TicketCommentResponse
import com.seldaro.core.feature.support.network.UpdateSupportTicketRequest
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.network.AppJson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform

class SupportNetwork : ISupportNetwork {

    companion object {
        private const val TAG = "SupportNetwork"

        /**
         * This looks the instance up in Koin on each call, and Koin throws if SupportNetwork has
         * no definition.
         */
        fun shared(): SupportNetwork = KoinPlatform.getKoin().get<SupportNetwork>()

        /**
         * This adds the tickets prefix to a path, for example "abc" becomes "tickets/abc".
         */
        internal fun ticketsPath(path: String): String = "tickets/$path"
    }

    val json: Json = AppJson.json

    /**
     * SupervisorJob keeps one failed request from cancelling the scope or its sibling requests. An
     * uncaught exception is passed to the logging handler under TAG instead of propagating to the
     * caller.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler(TAG)
    )

    // Builds the full REST endpoint for a ticket sub-path under the support API.
    private fun url(path: String): String =
        SeldaroConfig.shared().getRestApiEndPointFor("/api/support/", ticketsPath(path))

    /**
     * This returns as soon as the coroutine is launched. Calling onResult is left to the launched
     * work, which starts on Dispatchers.Default, so callers should not assume it runs on their own
     * thread. Every other operation below follows the same pattern.
     */
    override fun createTicket(request: CreateSupportTicketRequest, onResult: (SupportTicketResponse) -> Unit) {
        scope.launch { createTicketCoroutine(onResult, request) }
    }

    override fun retrieveTickets(request: RetrieveSupportTicketsRequest, onResult: (SupportTicketListResponse) -> Unit) {
        scope.launch { retrieveTicketsCoroutine(onResult, request) }
    }

    override fun updateTicket(request: UpdateSupportTicketRequest, onResult: (SupportTicketResponse) -> Unit) {
        scope.launch { updateTicketCoroutine(onResult, request) }
    }

    override fun assignTicket(request: AssignSupportTicketRequest, onResult: (SupportTicketResponse) -> Unit) {
        scope.launch { assignTicketCoroutine(onResult, request) }
    }

    override fun resolveTicket(request: ResolveSupportTicketRequest, onResult: (SupportTicketResponse) -> Unit) {
        scope.launch { resolveTicketCoroutine(onResult, request) }
    }

    override fun closeTicket(request: CloseSupportTicketRequest, onResult: (SupportTicketResponse) -> Unit) {
        scope.launch { closeTicketCoroutine(onResult, request) }
    }

    override fun reopenTicket(request: ReopenSupportTicketRequest, onResult: (SupportTicketResponse) -> Unit) {
        scope.launch { reopenTicketCoroutine(onResult, request) }
    }

    override fun addComment(request: AddTicketCommentRequest, onResult: (TicketCommentResponse) -> Unit) {
        scope.launch { addCommentCoroutine(onResult, request) }
    }

    override fun retrieveComments(request: RetrieveTicketCommentsRequest, onResult: (TicketCommentListResponse) -> Unit) {
        scope.launch { retrieveCommentsCoroutine(onResult, request) }
    }

}
