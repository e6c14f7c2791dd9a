/*
 * Builds a Ktor HttpClient on the OkHttp engine with WebSocket support, where serialized frames go
 * through AppJson.json. It keeps connections alive with a 20-second ping, and pins certificates
 * from CertificatePinning when that is enabled.
 */
package com.seldaro.core.native_

import com.seldaro.core.network.AppJson
import com.seldaro.core.network.security.CertificatePinning
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.serialization.kotlinx.KotlinxWebsocketSerializationConverter
import java.util.concurrent.TimeUnit
import okhttp3.CertificatePinner

/**
 * Platform-specific WebSocket Client
 */
class SocketClient {
    companion object {
        /**
         * Each call builds a new HttpClient, since nothing here is cached.
         */
        fun client(): HttpClient {
            return HttpClient(OkHttp) {
                install(WebSockets) {
                    contentConverter = KotlinxWebsocketSerializationConverter(AppJson.json)
                }

                engine {
                    config {
                        // Keep-alive ping for active connections
                        pingInterval(20, TimeUnit.SECONDS)

                        // Apply the pins configured in CertificatePinning
                        if (CertificatePinning.enabled) {
                            val pinnerBuilder = CertificatePinner.Builder()
                            // Pins are added per hostname that CertificatePinning reports, and
                            // hosts it does not list stay unpinned.
                            CertificatePinning.hostnames().forEach { hostname ->
                                CertificatePinning.getPins(hostname).forEach { pin ->
                                    val formattedPin: String = if (!pin.startsWith("sha256/")) {
                                        "sha256/$pin"
                                    } else {
                                        pin
                                    }
                                    // A pin without the "sha256/" prefix gets it added, so "abc="
                                    // becomes "sha256/abc=", the form OkHttp's CertificatePinner
                                    // expects.
                                    pinnerBuilder.add(hostname, formattedPin)
                                }
                            }
                            // The pinner is built once all hostnames are added, and it is only
                            // installed when pinning is enabled.
                            certificatePinner(pinnerBuilder.build())
                        }
                    }
                }
            }
        }
    }
}
