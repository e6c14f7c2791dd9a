package com.seldaro.core.network.security

import com.seldaro.core.log.SeldaroLogger
import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.HttpClientEngineConfig
import io.ktor.client.engine.okhttp.OkHttpConfig
import okhttp3.CertificatePinner
import java.util.concurrent.TimeUnit

// OkHttp-engine pinning: resolves [CertificatePinning]'s pins into OkHttp's CertificatePinner.

internal val platformSupportsCertificatePinning: Boolean = true

/**
 * Pins [CertificatePinning]'s SPKI hashes into an OkHttp client when pinning is enabled.
 * If any other engine is in use, [CertificatePinning.failClosed] throws; without it this logs a warning
 * and continues with standard TLS.
 */
public fun HttpClientConfig<*>.installCertificatePinning() {
    if (!CertificatePinning.enabled) {
        return  // No pins configured — standard TLS validation.
    }
    engine {
        when (val engineConfig = this) {
            is OkHttpConfig -> installOkHttpPinner(engineConfig)
            else -> onNonOkHttpEngine(this::class.simpleName)
        }
    }
}

private fun installOkHttpPinner(okHttpConfig: OkHttpConfig) {
    val builder = CertificatePinner.Builder()
    // Pins are read once here, so pins added after installation do not reach this client.
    for (hostname in CertificatePinning.hostnames()) {
        for (rawPin in CertificatePinning.getPins(hostname)) {
            // OkHttp expects the "sha256/" prefix. Stored pins may be bare base64 as returned by
            // spkiSha256Pin, so both forms are accepted.
            val pin = if (rawPin.startsWith("sha256/")) rawPin else "sha256/$rawPin"
            builder.add(hostname, pin)
        }
    }
    val certificatePinner = builder.build()
    okHttpConfig.config {
        certificatePinner(certificatePinner)
        // These timeouts are set only on this pinning path. With pinning disabled, the engine
        // keeps its own.
        connectTimeout(10, TimeUnit.SECONDS)
        readTimeout(30, TimeUnit.SECONDS)
        writeTimeout(30, TimeUnit.SECONDS)
    }
}

private fun onNonOkHttpEngine(engineConfig: String?) {
    val message =
        "pinning requires the OkHttp engine (resolved engine config: $engineConfig) and " +
            "CertificatePinning.failClosed is set"
    // With failClosed, building the client fails here and no warning is logged.
    if (CertificatePinning.failClosed) {
        error(message)
    }
    SeldaroLogger.w(
        "CertificatePinning",
        "pinning requires the OkHttp engine; resolved engine config is $engineConfig — " +
            "continuing WITHOUT certificate pinning on this client.",
    )
}
