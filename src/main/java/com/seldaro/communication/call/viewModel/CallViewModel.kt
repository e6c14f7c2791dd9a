/*
 * Exposes call state to the UI and runs three network actions through CallNetwork: starting,
 * ending and fetching calls. Results are written into the CallRepository taken from CallHandler.
 * allCalls and activeCall read that repository's flows, so observers see whatever the network
 * callbacks store. Each action builds its request with the signed-in user id and launches on
 * scope. It passes the payload, or null on a thrown failure, to an optional callback.
 */
package com.seldaro.communication.call.viewModel

import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.communication.call.handler.CallHandler
import com.seldaro.communication.call.network.CallNetwork
import com.seldaro.communication.call.repository.CallRepository
import com.seldaro.core.app.AppViewModel
import com.seldaro.core.feature.chat.call.model.Call
import com.seldaro.core.feature.chat.call.model.CallType
import com.seldaro.core.feature.chat.call.network.EndCallRequest
import com.seldaro.core.feature.chat.call.network.FetchCallRequest
import com.seldaro.core.feature.chat.call.network.InitiateCallRequest
import com.seldaro.core.log.SeldaroLogger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class CallViewModel : AppViewModel() {
    /**
     * Fetched once when the view model is created, so every action writes to this same repository.
     */
    val repository: CallRepository = CallHandler.shared().repository

    /**
     * Re-reads the repository flow on each access instead of holding its own copy.
     */
    val allCalls : StateFlow<ArrayList<Call>> get() =  repository.allCalls

    val activeCall : StateFlow<Call?> get() =  repository.activeCall

    fun initiateCall(conversationId: String, receiverIds: List<String>, callType: CallType = CallType.AUDIO, callBack : (Call?) -> Unit = {}){
        // Receiver ids are joined into one comma-separated string, e.g. ["a", "b"] becomes "a,b",
        // and an empty list becomes "".
        val callRequest = InitiateCallRequest(
            callerId = AuthHandler.shared().userId,
            conversationId = conversationId,
            receiverIds = receiverIds.joinToString(","),
            callType = callType.value
        )

        scope.launch {
            try {
                CallNetwork.shared().initiateCall(callRequest) { response ->
                    SeldaroLogger.d("CallViewModel", "initiateCall: response received")
                    // Only a non-null payload becomes the active call, so a null response leaves
                    // the previous active call unchanged.
                    response?.payload.let {
                        it?.run {
                            repository.setActiveCall(this)
                        }
                    }
                    // The callback runs whether or not a payload was stored.
                    callBack(response?.payload)
                }
            } catch (e: Exception) {
                // Rethrowing cancellation lets coroutine cancellation proceed instead of being
                // logged and reported as a failed call.
                if (e is CancellationException) throw e
                SeldaroLogger.e("CallViewModel", "Failed to initiate call", e)
                callBack(null)
            }

        }
    }

    fun endCall(callId: String, callBack: (Call?) -> Unit = {}){
        val endCallRequest = EndCallRequest(
            id = callId,
            callerId = AuthHandler.shared().userId
        )

        scope.launch {
            try {
                CallNetwork.shared().endCall(endCallRequest) { response ->
                    repository.setActiveCall(null)
                    if (response?.payload == null) {
                        SeldaroLogger.e("CallViewModel", "endCall: null response for callId=$callId")
                    }
                    callBack(response?.payload)
                }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                SeldaroLogger.e("CallViewModel", "Failed to end call", e)
                callBack(null)
            }
        }
    }

    fun retrieve(conversationId: String = ""){
        // Loading is stopped either in the response callback or in the catch block.
        startLoading()

        val fetchCallRequest = FetchCallRequest(
            userId = AuthHandler.shared().userId,
            conversationId = conversationId
        )

        scope.launch {
            try {
                CallNetwork.shared().retrieve(fetchCallRequest) { response ->
                    stopLoading()

                    response?.payload.let {
                        if (it.isNullOrEmpty()){
                            SeldaroLogger.e("CallViewModel", "retrieve: null response or empty payload")
                            // Returns from the response lambda only, so an empty or null list
                            // never replaces the stored calls.
                            return@retrieve
                        }
                        // The emit runs in its own coroutine on scope, started from inside the
                        // callback.
                        scope.launch {
                            repository.emitAllCalls(
                                it as ArrayList<Call>
                            )
                        }
                    }
                }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                SeldaroLogger.e("CallViewModel", "Failed to retrieve calls", e)
                // Stops loading when the request throws before any callback could do so.
                stopLoading()
            }
        }
    }

}
