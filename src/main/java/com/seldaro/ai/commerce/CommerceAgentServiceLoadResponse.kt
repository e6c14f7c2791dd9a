package com.seldaro.ai.commerce

import io.ktor.client.statement.HttpResponse
import kotlinx.coroutines.coroutineScope

// Runs the given request inside its own coroutine scope and hands back the response.
internal suspend inline fun CommerceAgentService.load(crossinline call: suspend () -> HttpResponse): HttpResponse {
        // coroutineScope returns only after call and any coroutines it starts finish; any failure
        // cancels the rest and is rethrown.
        return coroutineScope { call() }
    }
