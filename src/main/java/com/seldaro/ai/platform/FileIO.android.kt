package com.seldaro.ai.platform

import java.io.File
import java.io.FileNotFoundException

fun readTextFile(path: String): String? =
    try {
        File(path).readText()
    } catch (_: FileNotFoundException) {
        null
    } catch (_: Exception) {
        null
    }

fun writeTextFile(path: String, text: String) {
    // Parent directories are created first; any failure is passed on to the caller.
    try {
        val target = File(path)
        target.parentFile?.mkdirs()
        target.writeText(text)
    } catch (e: Exception) {
        // Write failures are passed on to the caller.
        throw e
    }
}

fun userHomeDirectory(): String? =
    // App-private internal storage stands in for the home directory on Android.
    AndroidAppContext.getOrNull()?.filesDir?.absolutePath

fun executablePath(): String? =
    // Android has no executable path to report.
    null
