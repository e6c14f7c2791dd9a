package com.seldaro.ai.marketplace

import com.seldaro.compute.feature.template.model.ComputeTemplate
import com.seldaro.compute.feature.template.model.InstallComputeTemplateRequest
import com.seldaro.compute.feature.template.model.ListComputeTemplatesResponse
import com.seldaro.compute.feature.template.model.ListMarketplaceComputeTemplatesRequest
import com.seldaro.compute.feature.template.model.RetrieveComputeTemplateResponse
import com.seldaro.compute.feature.template.network.ComputeTemplateNetwork

private const val TAG = "MarketplaceService"

/** Loose dotted-version comparison ("1.0" vs "1.2.3"): the non-numeric suffix of numeric segments is ignored. */
fun compareSemver(a: String, b: String): Int {
    // Anything after '-' or '+' is dropped, and a segment with no leading digits counts as 0, so
    // "2.10.0-rc1" gives [2, 10, 0] and "1.x" gives [1, 0].
    fun segments(s: String): List<Int> =
        s.substringBefore('-').substringBefore('+').split('.').map { seg ->
            seg.takeWhile { it.isDigit() }.toIntOrNull() ?: 0
        }
    val la = segments(a)
    val lb = segments(b)
    // The shorter list is padded with 0, so "1.0" equals "1.0.0". Segments compare as numbers, so
    // "1.2" vs "1.10" is negative.
    for (i in 0 until maxOf(la.size, lb.size)) {
        val cmp = la.getOrElse(i) { 0 }.compareTo(lb.getOrElse(i) { 0 })
        if (cmp != 0) return cmp
    }
    return 0
}

/**
 * Calls the Result-returning SDK APIs in ComputeTemplateNetwork.
 */
private suspend fun sdkListMarketplaceTemplates(
    kind: String,
    query: String
): Result<List<ComputeTemplate>> = try {
    val network = ComputeTemplateNetwork.shared()
    network.listMarketplaceTemplatesAsync(
        ListMarketplaceComputeTemplatesRequest(kind, query)
    ).fold(
        onSuccess = { response: ListComputeTemplatesResponse ->
            Result.success(response.payload)
        },
        onFailure = { error ->
            Result.failure(error)
        }
    )
} catch (e: Exception) {
    // Exceptions thrown outside the returned Result, for example by shared(), become a failure, so
    // callers only need to inspect the Result.
    Result.failure(e)
}

private suspend fun sdkInstallTemplate(templateId: String): Result<ComputeTemplate> = try {
    val network = ComputeTemplateNetwork.shared()
    network.installTemplateAsync(
        InstallComputeTemplateRequest(templateId)
    ).fold(
        onSuccess = { response: RetrieveComputeTemplateResponse ->
            val template = response.payload
            if (template != null) {
                Result.success(template)
            } else {
                // A null payload on success is turned into a failure, so a success always carries
                // a template.
                Result.failure(IllegalStateException("Install returned no template"))
            }
        },
        onFailure = { error ->
            Result.failure(error)
        }
    )
} catch (e: Exception) {
    Result.failure(e)
}
