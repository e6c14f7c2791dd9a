package com.seldaro.core.feature.chat.message.event

/**
 * Route suffixes: [api] ends in a slash, so [api] + [create] is `/api/chat/message/create`.
 */
object MessageEvent {
    const val api = "/api/chat/message/"

    const val create = "create"
    const val get = "get"

    /** Prefer over [list]. */
    const val retrieve = "retrieve"

    /** The server mounts no `/api/chat/message/list` route (404). Use [retrieve]. */
    @Deprecated("The server mounts no /api/chat/message/list route (404). Use retrieve.", ReplaceWith("retrieve"))
    const val list = "list"
    const val update = "update"
    const val delete = "delete"
    const val markRead = "markRead"
}
