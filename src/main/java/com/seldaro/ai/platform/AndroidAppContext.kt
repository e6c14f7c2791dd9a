package com.seldaro.ai.platform

import android.content.Context

/** Holds the application context for platform code that has no other way to reach it. */
object AndroidAppContext {
    @Volatile
    private var context: Context? = null

    fun set(context: Context) {
        this.context = context.applicationContext ?: context
    }

    fun getOrNull(): Context? = context

    fun require(): Context =
        context ?: error("AndroidAppContext is not set: call AndroidAppContext.set(context) at launch")
}
