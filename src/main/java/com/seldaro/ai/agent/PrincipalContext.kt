package com.seldaro.ai.agent

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import kotlin.coroutines.coroutineContext

/** The [Principal] ambiently in scope, or null if none. */
suspend fun currentPrincipal(): Principal? = coroutineContext[PrincipalElement]?.principal

/**
 * The [Principal] ambiently in scope, or a fresh anonymous principal bound to
 * [surface] if none. Never throws.
 */
suspend fun requirePrincipal(surface: ToolSurfaceId = ToolSurfaceId.IN_APP): Principal =
    currentPrincipal() ?: Principal.anonymous(surface)

/**
 * Run [block] with [principal] ambiently in scope. Nested calls shadow the
 * outer principal for their scope.
 */
suspend fun <T> withPrincipal(principal: Principal, block: suspend CoroutineScope.() -> T): T =
    withContext(PrincipalElement(principal), block)
