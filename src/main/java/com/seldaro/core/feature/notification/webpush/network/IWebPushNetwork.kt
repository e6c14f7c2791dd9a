package com.seldaro.core.feature.notification.webpush.network

/**
 * Prefer [subscribeAsync], [unsubscribeAsync], and [vapidPublicKeyAsync] over the deprecated callback variants.
 */
interface IWebPushNetwork {
    suspend fun vapidPublicKeyAsync(): Result<VapidPublicKeyResponse>

    /**
     * Any failure reaches the callback as null, without its cause.
     */
    @Deprecated("Use vapidPublicKeyAsync", ReplaceWith("vapidPublicKeyAsync()"))
    fun vapidPublicKey(onResult: (VapidPublicKeyResponse?) -> Unit)

    suspend fun subscribeAsync(request: WebPushSubscribeRequest): Result<WebPushSubscribeResponse>

    @Deprecated("Use subscribeAsync", ReplaceWith("subscribeAsync(request)"))
    fun subscribe(request: WebPushSubscribeRequest, onResult: (WebPushSubscribeResponse?) -> Unit)

    /**
     * A subscription is removed by its endpoint alone; its keys are not sent.
     */
    suspend fun unsubscribeAsync(endpoint: String): Result<WebPushSubscribeResponse>

    @Deprecated("Use unsubscribeAsync", ReplaceWith("unsubscribeAsync(endpoint)"))
    fun unsubscribe(endpoint: String, onResult: (WebPushSubscribeResponse?) -> Unit)
}
