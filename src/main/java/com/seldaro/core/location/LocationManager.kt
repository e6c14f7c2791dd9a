package com.seldaro.core.location

import android.content.Context

/**
 * Holds the Android application [Context] for SDK code that has no other way to reach it
 * (secure store, SQLite). Captured once at start-up through [init].
 */
object LocationManager {

    @Volatile
    private var appContext: Context? = null

    /** Captures the application context of [context]. */
    fun init(context: Context) {
        appContext = context.applicationContext ?: context
    }

    /** The captured application context, or null before [init]. */
    fun getContext(): Context? = appContext
}
