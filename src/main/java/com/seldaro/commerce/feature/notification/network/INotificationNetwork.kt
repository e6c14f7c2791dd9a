/*
 * A callback contract for notification network calls: sending, retrieving and accepting connection
 * requests. Each operation takes a request object and hands the result to onResult, whose argument
 * is nullable.
 */
package com.seldaro.commerce.feature.notification.network

import com.seldaro.core.feature.notification.network.AcceptConnectionRequest
import com.seldaro.core.feature.notification.network.AcceptConnectionResponse
import com.seldaro.core.feature.notification.network.NotificationRetrieveRequest
import com.seldaro.core.feature.notification.network.NotificationRetrieveResponse
import com.seldaro.core.feature.notification.network.SendBulkNotificationRequest
import com.seldaro.core.feature.notification.network.SendNotificationRequest
import com.seldaro.core.feature.notification.network.SendNotificationResponse

public interface INotificationNetwork {
    /**
     * The signature has no separate error channel, so callers must handle a null response.
     */
    public fun send(request: SendNotificationRequest, onResult: (SendNotificationResponse?) -> Unit)

    /**
     * Takes a bulk request but reports through the same response type as a single send.
     */
    public fun sendToAll(
        request: SendBulkNotificationRequest,
        onResult: (SendNotificationResponse?) -> Unit,
    )

    public fun retrieve(
        request: NotificationRetrieveRequest,
        onResult: (NotificationRetrieveResponse?) -> Unit,
    )

    /**
     * Uses the same request and response types as retrieve.
     */
    public fun retrieveForBusiness(
        request: NotificationRetrieveRequest,
        onResult: (NotificationRetrieveResponse?) -> Unit,
    )

    public fun acceptConnectionRequest(
        request: AcceptConnectionRequest,
        onResult: (AcceptConnectionResponse?) -> Unit,
    )
}
