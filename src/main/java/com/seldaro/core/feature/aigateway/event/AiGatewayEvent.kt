/*
 * Holds route path constants: one base path and four sub-path segments.
 */
package com.seldaro.core.feature.aigateway.event

object AiGatewayEvent {
    const val api = "/api/ai"
    const val models = "/models"
    const val chat = "/chat"
    const val usage = "/usage"
    const val policy = "/policy"
}
