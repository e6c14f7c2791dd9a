@file:JvmName("SeldaroConfigKt")

package com.seldaro.core.constant

// Appends each non-blank segment to the base, separated by "/".
fun joinUrl(base: String, vararg segments: String): String {
    var result = base
    for (segment in segments) {
        if (segment.isBlank()) continue
        result = result.trimEnd('/') + "/" + segment.trimStart('/')
    }
    return result
}
