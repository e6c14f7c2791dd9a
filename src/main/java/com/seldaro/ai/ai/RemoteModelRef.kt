package com.seldaro.ai.ai

/**
 * Namespaced remote model id: `@<target>/<modelId>`.
 *
 * A remote model is addressed explicitly by the [target] id and the target's
 * own [modelId].
 */
data class RemoteModelRef(val target: String, val modelId: String) {
    val id: String get() = "@$target/$modelId"

    companion object {
        fun parse(id: String): RemoteModelRef? {
            if (!id.startsWith("@")) return null
            val slash = id.indexOf('/')
            // A slash before index 2 means an empty target, and a trailing slash an empty modelId;
            // later slashes stay in modelId.
            if (slash < 2 || slash == id.lastIndex) return null
            return RemoteModelRef(id.substring(1, slash), id.substring(slash + 1))
        }
    }
}
