/*
 * Fetches the inbox for the current user or a business again and merges what comes back, leaving
 * loading state alone. The quietRefreshInFlight flag is cleared under refreshLock both in the
 * response callback and on an exception, so it is reset whether the fetch answers or throws.
 * Unread counts are merged for the arriving ids, and a non-empty list is emitted and then stored
 * in the conversation table on a launched coroutine.
 */
package com.seldaro.communication.conversation.viewModel

import com.seldaro.communication.conversation.network.ConversationNetwork
import com.seldaro.communication.conversation.viewModel.ConversationViewModel.InboxQuery
import com.seldaro.core.feature.chat.conversation.network.FetchBusinessConversationRequest
import com.seldaro.core.feature.chat.conversation.network.FetchConversationRequest
import com.seldaro.core.feature.chat.conversation.network.FetchConversationResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.storage.table.chat.conversation.ConversationDatabaseTable

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

/**
 * Re-fetches the inbox in the background and merges the result without
 * touching the loading state.
 */
internal suspend fun ConversationViewModel.refreshInboxQuietly(query: InboxQuery) {
    try {
        val callback: (FetchConversationResponse?) -> Unit = { response ->
            synchronized(refreshLock) { quietRefreshInFlight = false }
            if (response != null) {
                val arrivingIds = response.payload.map { it.id }
                repository.mergeUnreadCounts(arrivingIds, response.unreadCounts)
                // An empty payload still updates unread counts but skips emitting and storing.
                if (response.payload.isNotEmpty()) {
                    scope.launch {
                        emitMerged(response.payload)
                        ConversationDatabaseTable().insertAllSuspend(response.payload)
                    }
                }
            }
        }
        when (query) {
            InboxQuery.ForUser -> ConversationNetwork.shared().retrieve(
                FetchConversationRequest(currentUserId(), ""), callback
            )
            is InboxQuery.ForBusiness -> ConversationNetwork.shared().retrieve(
                FetchBusinessConversationRequest(query.businessId, ""), callback
            )
        }
    } catch (e: Exception) {
        synchronized(refreshLock) { quietRefreshInFlight = false }
        // The flag is cleared before the cancellation check so a cancelled refresh does not leave
        // it set.
        if (e is CancellationException) throw e
        SeldaroLogger.e("ConversationViewModel", "live inbox refresh failed", e)
    }
}
