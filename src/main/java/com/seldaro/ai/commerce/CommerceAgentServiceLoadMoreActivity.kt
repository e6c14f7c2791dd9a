/*
 * Requests commerce activity for the caller's cursor with the caller's token, running the request
 * through load.
 */
package com.seldaro.ai.commerce

import io.ktor.client.request.prepareGet
import io.ktor.client.statement.HttpResponse
import io.ktor.http.encodeURLParameter

suspend fun CommerceAgentService.loadMoreActivity(cursor: String, token: String): HttpResponse = load {
    // Encoding keeps characters such as & or = inside the cursor value.
    httpClient.prepareGet(
        "$baseUrl/api/ai/v1/commerce/activity?cursor=" + cursor.encodeURLParameter()
    ) { auth(token) }.execute()
}
