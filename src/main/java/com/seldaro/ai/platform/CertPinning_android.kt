/*
 * Builds an OkHttp certificate pinner from the configured host pins and attaches it to a Ktor
 * client, skipping placeholder pins. installCertPinning returns early when pinningEnabled finds no
 * real pin, so such clients run without pinning.
 */
package com.seldaro.ai.platform

import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.okhttp.OkHttpConfig
import okhttp3.CertificatePinner

fun productionCertPins(): List<HostPins> = pinnedHosts

// Pinning is active only when at least one real (non-placeholder) pin is configured.
fun pinningEnabled(): Boolean =
    productionCertPins().any { hostPins -> hostPins.sha256Pins.any { pin -> !pin.isPinPlaceholder() } }

fun HttpClientConfig<*>.installCertPinning() {
    if (!pinningEnabled()) return
    val builder = CertificatePinner.Builder()
    var count = 0
    productionCertPins().forEach { hostPins ->
        hostPins.sha256Pins.forEach { pin ->
            if (!pin.isPinPlaceholder()) {
                // OkHttp expects the "sha256/BASE64" form.
                val okPin = if (pin.startsWith("sha256/") || pin.startsWith("sha1/")) pin else "sha256/$pin"
                // A host can receive several pins; OkHttp accepts the connection if any one of
                // them matches the chain.
                builder.add(hostPins.host, okPin)
                count += 1
            }
        }
    }
    if (count == 0) return
    val pinner = builder.build()
    engine {
        // Engines other than OkHttp get no pinner.
        if (this is OkHttpConfig) {
            config { certificatePinner(pinner) }
        }
    }
    Logger.i("CertPinning", "Installed OkHttp CertificatePinner with $count pin(s).")
}
