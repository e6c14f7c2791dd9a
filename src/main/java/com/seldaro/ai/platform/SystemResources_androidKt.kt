package com.seldaro.ai.platform

import android.app.ActivityManager
import android.content.Context
import java.io.File

private const val TAG = "SystemResources"

fun freeDiskSpaceBytes(path: String): Long? =
    runCatching {
        // Walk up to the nearest existing ancestor, since the path itself
        // may not have been created yet.
        var target: File? = File(path).absoluteFile
        while (target != null && !target.exists()) target = target.parentFile
        // usableSpace leaves OS-reserved headroom out: what an allocation
        // can actually use, not the raw statfs free count.
        target?.usableSpace
    }.onFailure { Logger.w(TAG, "Could not probe free space at $path", it) }.getOrNull()

fun totalSystemMemoryBytes(): Long? {
    val context = AndroidAppContext.getOrNull() ?: return null
    return runCatching {
        // runCatching is inline, so this return exits the whole function: a missing service gives
        // null with no warning logged.
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            ?: return null
        val info = ActivityManager.MemoryInfo()
        am.getMemoryInfo(info)
        // A zero total is reported as unknown (null), never as 0.
        info.totalMem.takeIf { it > 0 }
    }.onFailure { Logger.w(TAG, "Could not read total system memory", it) }.getOrNull()
}
