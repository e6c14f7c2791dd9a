/*
 * Sends a provider's credential to the server as a JSON POST and turns the reply into a Result of
 * AuthResult. exchangeCredentialForSession builds the request, letting the caller add the body,
 * then hands the response to mapSessionResponse. That function checks the HTTP status and the
 * body, decodes it as AuthResponse, and picks a result based on its status field.
 */
package com.seldaro.auth.provider

import com.seldaro.core.feature.auth.network.AuthResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.post
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException

/**
 * Shared POST credential routine for server-side exchange providers.
 *
 * The caller supplies:
 *  - an [apiRoute] POST URL,
 *  - a [configureRequest] lambda to attach the provider-specific JSON body,
 *  - a [providerId] tag used in the resulting [AuthResult],
 *  - a [failureLabel] used in failure messages,
 *  - an [isNewUser] flag (defaults to false).
 */
suspend fun exchangeCredentialForSession(
    tag: String,
    apiRoute: String,
    providerId: String,
    failureLabel: String,
    isNewUser: Boolean = false,
    configureRequest: HttpRequestBuilder.() -> Unit
): Result<AuthResult> {
    // Both the request and the mapping sit inside this try, so a network error or a decoding
    // exception is logged and returned as a failure instead of being thrown.
    return try {
        val response = seldaroClient.post(apiRoute) {
            contentType(ContentType.Application.Json)
            configureRequest()
        }
        mapSessionResponse(response, providerId, failureLabel, isNewUser)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        SeldaroLogger.e(tag, "$failureLabel failed: ${e.message}", e)
        Result.failure(e)
    }
}

private suspend fun mapSessionResponse(
    response: HttpResponse,
    providerId: String,
    failureLabel: String,
    isNewUser: Boolean
): Result<AuthResult> {
    // A non-2xx status such as 401 gives "<failureLabel> failed: HTTP 401" without reading the
    // body.
    if (!response.status.isSuccess()) {
        return Result.failure(Exception("$failureLabel failed: HTTP ${response.status.value}"))
    }
    val body = response.bodyAsText()
    if (body.isBlank()) {
        return Result.failure(Exception("Empty response from $failureLabel"))
    }
    val authResponse = AppJson.json.decodeFromString(
        AuthResponse.serializer(),
        body
    )
    val user = authResponse.payload
    // The two-factor case is checked first. It needs both a challenge and a payload, so a
    // TWO_FACTOR_REQUIRED reply missing either one falls through to the failure branch.
    return when {
        authResponse.status == "TWO_FACTOR_REQUIRED" &&
                authResponse.twoFactorChallenge != null &&
                user != null ->
            Result.success(
                AuthResult(
                    userId = user.id,
                    accessToken = "",
                    refreshToken = "",
                    expiresAt = 0L,
                    provider = providerId,
                    isNewUser = false,
                    linkedProviders = listOf(providerId),
                    twoFactorChallenge = authResponse.twoFactorChallenge
                )
            )

        // A missing or non-numeric expiresAt, such as "abc", becomes 0L. Missing tokens become
        // empty strings.
        authResponse.status == "SUCCESS" && user != null -> Result.success(
            AuthResult(
                userId = user.id,
                accessToken = authResponse.token ?: "",
                refreshToken = authResponse.refreshToken ?: "",
                expiresAt = authResponse.expiresAt?.toLongOrNull() ?: 0L,
                provider = providerId,
                isNewUser = isNewUser,
                linkedProviders = listOf(providerId),
                user = user
            )
        )

        else -> Result.failure(Exception("$failureLabel failed: ${authResponse.message}"))
    }
}
