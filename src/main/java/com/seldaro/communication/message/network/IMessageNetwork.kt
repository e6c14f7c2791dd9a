/*
 * Suspend network calls that fetch, create, update and delete messages, and fetch business
 * messages. Each call takes a nullable request and delivers a nullable response through onResult
 * instead of returning it. The two retrieve overloads differ only by request type.
 */
package com.seldaro.communication.message.network

import com.seldaro.core.feature.chat.message.network.CreateMessageRequest
import com.seldaro.core.feature.chat.message.network.CreateMessageResponse
import com.seldaro.core.feature.chat.message.network.FetchBusinessMessageRequest
import com.seldaro.core.feature.chat.message.network.FetchMessageRequest
import com.seldaro.core.feature.chat.message.network.FetchMessageResponse
import com.seldaro.core.feature.chat.message.network.UpdateMessageRequest
import com.seldaro.core.feature.chat.message.network.UpdateMessageResponse

interface IMessageNetwork {
    suspend fun retrieve(
        request: FetchMessageRequest?,
        onResult: (FetchMessageResponse?) -> Unit
    )

    suspend fun createMessage(
        request: CreateMessageRequest?,
        onResult: (CreateMessageResponse?) -> Unit
    )

    suspend fun updateMessage(
        request: UpdateMessageRequest?,
        onResult: (UpdateMessageResponse?) -> Unit
    )

    /**
     * Deletion reports its outcome through the CreateMessageResponse type, not a delete-specific
     * response.
     */
    suspend fun delete(
        request: DeleteMessageRequest?,
        onResult: (CreateMessageResponse?) -> Unit
    )

    /**
     * Because this overload shares its name and shape with the first retrieve, a call passing a
     * bare null request is ambiguous. Callers must give a typed request.
     */
    suspend fun retrieve(
        request: FetchBusinessMessageRequest?,
        onResult: (FetchMessageResponse?) -> Unit
    )
}
