/*
 * Defines the public network contract for support tickets and their comments. Each of the nine
 * operations is offered both as a callback method and as a suspending Async method taking the same
 * request type. Callback methods pass a nullable response to onResult, and Async methods wrap the
 * response in a Result.
 */
package com.seldaro.commerce.feature.support.network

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

/**
 * Unlike the subscription network contract, this interface is public and its callback methods are
 * not suspend functions, so they can be invoked outside a coroutine.
 */
interface ISupportNetwork {
    /**
     * With this variant the outcome is only known inside onResult, so a dependent step, such as
     * adding a comment to the new ticket, has to start from within that callback.
     */
    fun createTicket(request: CreateSupportTicketRequest, onResult: (SupportTicketResponse?) -> Unit)
    fun retrieveTickets(request: RetrieveSupportTicketsRequest, onResult: (SupportTicketListResponse?) -> Unit)
    fun updateTicket(request: UpdateSupportTicketRequest, onResult: (SupportTicketResponse?) -> Unit)
    fun assignTicket(request: AssignSupportTicketRequest, onResult: (SupportTicketResponse?) -> Unit)
    fun resolveTicket(request: ResolveSupportTicketRequest, onResult: (SupportTicketResponse?) -> Unit)
    fun closeTicket(request: CloseSupportTicketRequest, onResult: (SupportTicketResponse?) -> Unit)
    fun reopenTicket(request: ReopenSupportTicketRequest, onResult: (SupportTicketResponse?) -> Unit)
    fun addComment(request: AddTicketCommentRequest, onResult: (TicketCommentResponse?) -> Unit)
    fun retrieveComments(request: RetrieveTicketCommentsRequest, onResult: (TicketCommentListResponse?) -> Unit)

    /**
     * Each Async method suspends until its Result is ready, so a sequence such as creating a
     * ticket and then adding a comment can be written as straight-line code.
     */
    suspend fun createTicketAsync(request: CreateSupportTicketRequest): Result<SupportTicketResponse>
    suspend fun retrieveTicketsAsync(request: RetrieveSupportTicketsRequest): Result<SupportTicketListResponse>
    suspend fun updateTicketAsync(request: UpdateSupportTicketRequest): Result<SupportTicketResponse>
    suspend fun assignTicketAsync(request: AssignSupportTicketRequest): Result<SupportTicketResponse>
    /**
     * This is the only Async method whose Result may carry a null response, so callers must handle
     * a null value even when the Result is a success.
     */
    suspend fun resolveTicketAsync(request: ResolveSupportTicketRequest): Result<SupportTicketResponse?>
    suspend fun closeTicketAsync(request: CloseSupportTicketRequest): Result<SupportTicketResponse>
    suspend fun reopenTicketAsync(request: ReopenSupportTicketRequest): Result<SupportTicketResponse>
    suspend fun addCommentAsync(request: AddTicketCommentRequest): Result<TicketCommentResponse>
    suspend fun retrieveCommentsAsync(request: RetrieveTicketCommentsRequest): Result<TicketCommentListResponse>
}
