package com.seldaro.auth.provider

import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.HttpRequestPipeline
import io.ktor.client.request.header
import io.ktor.util.AttributeKey

/**
 * Sets the request's `Authorization` header and remembers the value, so that
 * [ensureExplicitAuthorizationWins] can restore it if other interceptors change it.
 */
fun HttpRequestBuilder.explicitAuthorization(value: String) {
    // Storing the value as an attribute lets the interceptor restore exactly this string later.
    attributes.put(ExplicitAuthorizationKey, value)
    header("Authorization", value)
}

/**
 * Installs (once per client) a request interceptor that makes an explicitly set
 * `Authorization` value the only one sent with the request.
 */
fun HttpClient.ensureExplicitAuthorizationWins(): HttpClient {
    // This guard keeps repeated calls from stacking duplicate interceptors on one client.
    if (attributes.contains(ExplicitAuthorizationInstalledKey)) return this
    attributes.put(ExplicitAuthorizationInstalledKey, Unit)
    requestPipeline.intercept(HttpRequestPipeline.State) {
        val explicit = context.attributes.getOrNull(ExplicitAuthorizationKey) ?: return@intercept
        // Rewrites only when the header is not exactly one copy of the value, e.g. ["a", "b"] with
        // explicit "b" becomes ["b"].
        if (context.headers.getAll("Authorization") != listOf(explicit)) {
            context.headers.remove("Authorization")
            context.headers.append("Authorization", explicit)
        }
    }
    return this
}

private val ExplicitAuthorizationKey = AttributeKey<String>("com.seldaro.auth.ExplicitAuthorization")

private val ExplicitAuthorizationInstalledKey = AttributeKey<Unit>("com.seldaro.auth.ExplicitAuthorizationInstalled")
