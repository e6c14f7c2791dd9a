/*
 * Fetches commerce approvals with the caller's token, running the request inside load's coroutine
 * scope.
 */
package com.seldaro.ai.commerce

import io.ktor.client.request.prepareGet
import io.ktor.client.statement.HttpResponse

suspend fun CommerceAgentService.refreshApprovals(token: String): HttpResponse = load {
    httpClient.prepareGet("$baseUrl/api/ai/v1/commerce/approvals") {
        auth(token)
    }.execute()
}
