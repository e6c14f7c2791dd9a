/*
 * Fetches commerce activity with no cursor, using the caller's token, through load.
 */
package com.seldaro.ai.commerce

import io.ktor.client.request.prepareGet
import io.ktor.client.statement.HttpResponse

suspend fun CommerceAgentService.refreshActivity(token: String): HttpResponse = load {
    httpClient.prepareGet("$baseUrl/api/ai/v1/commerce/activity") {
        auth(token)
    }.execute()
}
