/*
 * Fetches the newest page of messages for one conversation through the shared MessageNetwork
 * client and hands the result to runFetchNewestPageResult on the view model's scope.
 * markInitialFinished is called directly only when no response arrives or an exception is thrown;
 * when a response arrives, it is passed on to the result handler instead. A filtered page that is
 * not empty also marks the conversation read.
 */
package com.seldaro.communication.message.viewModel

import com.seldaro.communication.message.network.MessageNetwork
import com.seldaro.core.feature.chat.message.network.FetchMessageRequest
import com.seldaro.core.log.SeldaroLogger
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

internal suspend fun MessageViewModel.runFetchNewestPage(
        req: FetchMessageRequest,
        markInitialFinished: () -> Unit,
        conversationId: String,
        limit: Int,
        seq: Long,
    ) {
        try {
            MessageNetwork.shared().retrieve(req) { response ->
                if (response == null) {
                    SeldaroLogger.e("MessageViewModel", "retrieve: no answer for conversationId=$conversationId")
                    markInitialFinished()
                    return@retrieve
                }
                // Messages with a blank conversationId are kept along with exact matches: for
                // "c1", ids "", "c1" and "c2" keep the first two.
                val payload = response.payload.filter { it.conversationId.isBlank() || it.conversationId == conversationId }
                val success = response.status.equals("SUCCESS", ignoreCase = true)
                // The page is processed in a coroutine on scope, so markConversationRead below can
                // start before this result is applied.
                scope.launch {
                    runFetchNewestPageResult(conversationId, payload, limit, success, seq, markInitialFinished)
                }
                if (payload.isNotEmpty()) {
                    markConversationRead(conversationId)
                }
            }
        } catch (ce: CancellationException) {
            // Cancellation is rethrown before the general catch, so it is neither logged as a
            // failure nor marked as finished.
            throw ce
        } catch (error: Exception) {
            SeldaroLogger.e("MessageViewModel", "Failed to retrieve messages", error)
            markInitialFinished()
        }
    }
