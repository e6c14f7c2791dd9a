/*
 * Declares the conversation calls the chat layer makes: two retrieve overloads, creation, direct
 * and gathering lookups, and the unread fetch. Each suspends and delivers its response to onResult
 * rather than returning it.
 */
package com.seldaro.communication.conversation.network

import com.seldaro.core.feature.chat.conversation.network.CreateConversationRequest
import com.seldaro.core.feature.chat.conversation.network.CreateConversationResponse
import com.seldaro.core.feature.chat.conversation.network.DirectConversationRequest
import com.seldaro.core.feature.chat.conversation.network.FetchBusinessConversationRequest
import com.seldaro.core.feature.chat.conversation.network.FetchConversationRequest
import com.seldaro.core.feature.chat.conversation.network.FetchConversationResponse
import com.seldaro.core.feature.chat.conversation.network.GatheringConversationRequest

/**
 * Results come through onResult rather than as a return value; null means the call failed.
 */
internal interface IConversationNetwork {
    suspend fun retrieve(request: FetchConversationRequest, onResult: (FetchConversationResponse?) -> Unit)
    /**
     * Shares the name retrieve with the line above; the compiler picks the overload from the
     * request type.
     */
    suspend fun retrieve(request: FetchBusinessConversationRequest, onResult: (FetchConversationResponse?) -> Unit)
    suspend fun createConversation(request: CreateConversationRequest, onResult: (CreateConversationResponse?) -> Unit)
    suspend fun getOrCreateDirect(request: DirectConversationRequest, onResult: (CreateConversationResponse?) -> Unit)
    /**
     * Takes the same request type as unread, so both are called with a
     * GatheringConversationRequest.
     */
    suspend fun getOrCreateForGathering(request: GatheringConversationRequest, onResult: (CreateConversationResponse?) -> Unit)
    /**
     * Returns the listing response type rather than a count type, so callers read unread data out
     * of a FetchConversationResponse.
     */
    suspend fun unread(request: GatheringConversationRequest, onResult: (FetchConversationResponse?) -> Unit)
}
