package com.strumenta.antlrkotlin.runtime.ext

/** Marks runtime helpers that are not part of the public API. */
@RequiresOptIn(message = "This API is internal to the ANTLR Kotlin runtime.", level = RequiresOptIn.Level.ERROR)
@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.CLASS, AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY)
public annotation class InternalAntlrKotlinApi
