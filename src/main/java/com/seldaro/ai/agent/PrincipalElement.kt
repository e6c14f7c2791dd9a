/*
 * Carries a Principal in a coroutine context, where withPrincipal installs it and currentPrincipal
 * reads it by Key.
 */
package com.seldaro.ai.agent

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/**
 * Coroutine-context carrier for a [Principal].
 */
class PrincipalElement(val principal: Principal) : AbstractCoroutineContextElement(Key) {
    companion object Key : CoroutineContext.Key<PrincipalElement>

    override fun toString(): String =
        "PrincipalElement(appId=${principal.appId.ifBlank { "<none>" }}, " +
            "surface=${principal.surface}, tokenId=${principal.tokenId ?: "<none>"})"
}
