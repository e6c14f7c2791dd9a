/*
 * Loads an older page of messages for one conversation. The conversation's loadingOlder entry is
 * cleared once a response or error arrives. A successful empty page adds the conversation to
 * exhaustedOlder. Otherwise the filtered page is merged under threadMutex and then saved to
 * localStore.
 */
package com.seldaro.communication.message.viewModel

import com.seldaro.communication.message.network.MessageNetwork
import com.seldaro.core.feature.chat.message.network.FetchMessageRequest
import com.seldaro.core.log.SeldaroLogger
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.CancellationException

internal suspend fun MessageViewModel.runLoadOlder(req: FetchMessageRequest, conversationId: String) {
    try {
        MessageNetwork.shared().retrieve(req) { response ->
            synchronized(stateLock) { loadingOlder.remove(conversationId) }
            if (response == null) {
                SeldaroLogger.w("MessageViewModel", "loadOlder: no answer for $conversationId")
                return@retrieve
            }
            // Checked before filtering, so a page holding only other conversations' messages is
            // not recorded as exhausted. Only a successful empty page marks it exhausted.
            if (response.payload.isEmpty()) {
                // An empty page with any other status is not recorded, so a later call can try
                // again.
                if (response.status.equals("SUCCESS", ignoreCase = true)) synchronized(stateLock) { exhaustedOlder.add(conversationId) }
                return@retrieve
            }
            val payload = response.payload.filter {
                it.conversationId.isBlank() || it.conversationId == conversationId
            }
            scope.launch {
                // noteConfirmed and emitMergedForConversation run together under threadMutex, and
                // the page is upserted to localStore only after the lock is released.
                threadMutex.withLock {
                    noteConfirmed(payload)
                    emitMergedForConversation(conversationId, payload)
                }
                localStore.upsert(payload)
            }
        }
    } catch (ce: CancellationException) {
        throw ce
    } catch (error: Exception) {
        // Clearing the flag here too means a thrown error does not leave the conversation marked
        // as loading.
        synchronized(stateLock) { loadingOlder.remove(conversationId) }
        SeldaroLogger.e("MessageViewModel", "loadOlder failed for $conversationId", error)
    }
}
