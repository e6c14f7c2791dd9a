package com.seldaro.communication.call.webrtc

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.call.model.IceServer
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.request
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import org.koin.mp.KoinPlatform
import java.util.concurrent.CancellationException

/**
 * Fetches ICE server configuration from the backend.
 *
 * Endpoint: `GET api/call/ice-servers`
 *
 * Every failure path (request error, blank body, null/empty iceServers) returns
 * a public-STUN fallback list instead of an empty one.
 */
class IceServerProvider : BaseNetwork() {

    /**
     * Fetch the ICE servers from the backend, falling back to [stunFallback]
     * when nothing usable is returned. Coroutine cancellation is rethrown.
     */
    suspend fun fetch(): List<IceServer> {
        return try {
            val baseUrl = SeldaroConfig.shared().getRestApiEndPointFor("api/call/ice-servers")
            val client = seldaroClient
            val response: HttpResponse = client.request {
                url(baseUrl)
                method = HttpMethod.Get
            }
            val body = response.bodyAsText()
            // A blank body is checked before decoding. That way it is logged as a warning and
            // never reaches the error path below.
            if (body.isBlank()) {
                SeldaroLogger.w("IceServerProvider", "empty body, using STUN fallback")
                return stunFallback
            }
            val decoded = decoder.decodeFromString(IceServerResponse.serializer(), body)
            val bundle = decoded.payload
            // payload defaults to null when the field is absent. A present but empty list is
            // treated the same as a missing one.
            if (bundle == null || bundle.iceServers.isEmpty()) {
                SeldaroLogger.w("IceServerProvider", "empty iceServers, using STUN fallback")
                return stunFallback
            }
            // This is the value of the try expression, so only a non-empty list from the backend
            // gets past here.
            bundle.iceServers
        } catch (t: Throwable) {
            // Catching Throwable would also catch coroutine cancellation, so it is rethrown here.
            // Otherwise a cancelled caller would get the fallback list instead of stopping.
            if (t is CancellationException) throw t
            SeldaroLogger.e("IceServerProvider", "fetch failed, using STUN fallback: ${t.message}", t)
            stunFallback
        }
    }

    companion object {
        /**
         * Public STUN servers used when the backend ICE endpoint yields nothing usable.
         */
        private val stunFallback: List<IceServer> = listOf(
            IceServer(urls = listOf("stun:stun.cloudflare.com:3478")),
            IceServer(urls = listOf("stun:stun.l.google.com:19302")),
        )

        /** Singleton */
        fun shared(): IceServerProvider = KoinPlatform.getKoin().get<IceServerProvider>()
    }
}
