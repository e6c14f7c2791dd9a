/*
 * Sends a GET for the commerce trigger list using the shared auth headers.
 */
package com.seldaro.ai.commerce

import io.ktor.client.request.get
import io.ktor.client.statement.HttpResponse

private suspend fun CommerceAgentService.fetchTriggers(token: String?): HttpResponse =
    httpClient.get("${baseUrl}/api/ai/v1/commerce/triggers") { auth(token) }
