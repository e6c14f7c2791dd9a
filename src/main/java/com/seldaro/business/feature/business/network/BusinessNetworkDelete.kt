/*
 * Suspending delete: onResult gets deleteAsync's value, or false on any failure.
 */
package com.seldaro.business.feature.business.network

internal suspend fun BusinessNetwork.delete(
    id: String,
    onResult: (Boolean) -> Unit
) {
    val result = deleteAsync(id)
    onResult(result.getOrDefault(false))
}
