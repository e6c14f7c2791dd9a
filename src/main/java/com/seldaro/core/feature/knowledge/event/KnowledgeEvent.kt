/*
 * Holds path segments for knowledge search and sync pull and push endpoints.
 */
package com.seldaro.core.feature.knowledge.event

object KnowledgeEvent {
    const val api = "/api/knowledge"
    const val search = "/search"
    const val syncPull = "/sync/pull"
    const val syncPush = "/sync/push"
}
