/*
 * Passes the token to the given request and runs it in its own coroutine scope.
 */
package com.seldaro.ai.commerce

import io.ktor.client.statement.HttpResponse
import kotlinx.coroutines.coroutineScope

internal suspend fun CommerceAgentService.mutate(
        call: suspend (String) -> HttpResponse,
        token: String
    ): HttpResponse {
        // Waits for any coroutines the call launches before returning its response.
        return coroutineScope { call(token) }
    }
