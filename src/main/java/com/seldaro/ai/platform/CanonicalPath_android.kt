/*
 * Resolves a path to its canonical absolute form through java.io.File.
 */
package com.seldaro.ai.platform

import java.io.File

/**
 * On any exception, returns the given path unchanged.
 */
fun canonicalizePath(path: String): String =
    try { File(path).canonicalPath } catch (@Suppress("TooGenericExceptionCaught") _: Exception) { path }
