package com.seldaro.ai.ai.catalog

import com.seldaro.ai.ai.ModelCatalogEntry
import com.seldaro.ai.ai.ModelLicense
import com.seldaro.ai.ai.ModelTask
import com.seldaro.ai.engine.IntegrityPolicy
import com.seldaro.ai.engine.LicenseProvenance
import com.seldaro.ai.engine.ModelInstallId
import com.seldaro.ai.engine.ModelInstallRequest
import com.seldaro.ai.engine.ModelUnsupportedFormatException
import com.seldaro.ai.engine.WasmModelUrl
import com.seldaro.ai.engine.WeightFormat

/**
 * Converts a [ResolvedDownload] on a dynamic source into the engine's
 * [ModelInstallRequest].
 *
 * Only GGUF weights are accepted, and an install request carries a valid
 * SHA-256 or it is not built at all. There is deliberately no opt-out.
 *
 * The license provenance records whether the source declared a license:
 * [ModelLicense.UNKNOWN] becomes [LicenseProvenance.UNDECLARED], anything else
 * [LicenseProvenance.SOURCE_DECLARED].
 */
fun ResolvedDownload.toInstallRequest(
    entry: ModelCatalogEntry,
    licenseAcceptedAtEpochMs: Long? = null,
    task: ModelTask = ModelTask.CHAT,
): ModelInstallRequest {
    // Only the first URL whose format is recognised decides, so later mirrors are not checked; an
    // empty list or no recognised URL gives null and is rejected.
    val format = urls.firstNotNullOfOrNull { WeightFormat.fromUrl(it) }
    if (format != WeightFormat.GGUF) {
        throw ModelUnsupportedFormatException(
            "Dynamic sources may only install GGUF weights; '${filePath.ifBlank { modelId }}' is not one.",
        )
    }
    // A local binding keeps the null check and the value passed as expectedSha256 the same.
    val digest = sha256
    // isHex64 accepts either letter case, and the digest is passed on without changing its case.
    if (digest == null || !digest.isHex64()) {
        // Never installed unverified, and there is no setting to allow it.
        throw ModelUnsupportedFormatException(
            "Refusing '$modelId': no publisher-supplied SHA-256. " +
                "Integrity verification is mandatory and there is no policy that tolerates its absence.",
        )
    }

    return ModelInstallRequest(
        modelId = ModelInstallId.requireValid(modelId),
        displayName = displayNameFor(this, entry),
        task = task,
        // Every mirror, in order.
        urls = urls.map { WasmModelUrl.resolve(it) },
        sizeBytes = sizeBytes,
        sha256 = digest,
        format = WeightFormat.GGUF,
        integrityPolicy = IntegrityPolicy.REQUIRED,
        license = license,
        licenseSource = if (license == ModelLicense.UNKNOWN) {
            // Only the exact UNKNOWN value counts as undeclared.
            LicenseProvenance.UNDECLARED
        } else {
            LicenseProvenance.SOURCE_DECLARED
        },
        sourceId = entry.sourceId,
        sourceUrl = entry.sourceUrl,
        quantization = quantization,
        licenseAcceptedAtEpochMs = licenseAcceptedAtEpochMs,
    )
}

private fun displayNameFor(download: ResolvedDownload, entry: ModelCatalogEntry): String = buildString {
    append(entry.displayName)
    // A null or blank quantization leaves the catalog name alone; "Llama" with "q4_k_m" gives
    // "Llama · q4_k_m".
    if (!download.quantization.isNullOrBlank()) append(" · ").append(download.quantization)
}

