package com.seldaro.ai.engine

import com.seldaro.ai.ai.ModelCatalogEntry
import com.seldaro.ai.ai.ModelLicense

/**
 * Maps the discovery domain's [ModelCatalogEntry] (what a remote catalog lists) onto
 * this engine's install plan ([ModelInstallRequest]).
 *
 * The weight format is taken from the first download URL in a supported format; an
 * entry without one is rejected with [ModelUnsupportedFormatException]. A blank
 * catalog SHA-256 becomes no expected digest, and the license provenance is
 * [LicenseProvenance.UNDECLARED] for an unknown license, otherwise
 * [LicenseProvenance.CURATED_OVERRIDE].
 */
@Throws(ModelUnsupportedFormatException::class)
fun ModelCatalogEntry.toInstallRequest(): ModelInstallRequest {
    // Pick the first artifact in a supported weight format, not blindly the first URL.
    val format = downloadUrls.firstNotNullOfOrNull { url -> WeightFormat.fromUrl(url) }
        ?: throw ModelUnsupportedFormatException(
            "Catalog entry '$id' has no artifact in a supported weight format " +
                "(${WeightFormat.entries.joinToString { it.extension }}): $downloadUrls",
        )
    return ModelInstallRequest(
        modelId = id,
        displayName = displayName,
        task = task,
        urls = downloadUrls,
        sizeBytes = sizeBytes,
        sha256 = sha256.ifBlank { null },
        format = format,
        integrityPolicy = IntegrityPolicy.REQUIRED,
        license = license,
        licenseSource = if (license == ModelLicense.UNKNOWN) LicenseProvenance.UNDECLARED else LicenseProvenance.CURATED_OVERRIDE,
        sourceId = sourceId,
        sourceUrl = sourceUrl,
        quantization = quantizations.firstOrNull(),
        siblingProbes = siblingProbes,
    )
}

/**
 * Reconciles the installed set with pinned source digests: every install whose file
 * SHA-256 differs (case-insensitively) from the pinned digest for its id is flagged
 * [LocalModelInfo.shaMismatch] instead of being presented as a verified copy of the
 * pinned artifact.
 *
 * [pinnedSha256] maps model id → the content SHA-256 pinned for that model. Installs
 * whose id has no pin, or whose file SHA is blank, are left untouched.
 */
fun reconcileInstalls(
    installed: List<LocalModelInfo>,
    pinnedSha256: Map<String, String>,
): List<LocalModelInfo> = installed.map { model ->
    val pinned = pinnedSha256[model.id]
    if (!pinned.isNullOrBlank() && model.sha256.isNotBlank() &&
        !pinned.equals(model.sha256, ignoreCase = true)
    ) {
        model.copy(shaMismatch = true)
    } else {
        model
    }
}
