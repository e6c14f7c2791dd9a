/*
 * Logs any exception that a coroutine in its context leaves uncaught; it is keyed as
 * CoroutineExceptionHandler, so it fills that one slot in the context.
 */
package com.seldaro.auth.core.handler

import com.seldaro.core.log.SeldaroLogger
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * Logs uncaught exceptions within [AuthHandler] coroutines.
 */
internal class AuthExceptionHandler : AbstractCoroutineContextElement(CoroutineExceptionHandler),
  CoroutineExceptionHandler {
  override fun handleException(context: CoroutineContext, exception: Throwable) {
    // A null exception message shows up as "null" in the text, but the throwable itself is still
    // passed along.
    SeldaroLogger.e("AuthHandler", "Unhandled coroutine exception: ${exception.message}", exception)
  }
}
