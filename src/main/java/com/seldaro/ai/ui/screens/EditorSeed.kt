/*
 * Holds the model-editor dialog's starting values, with the context window kept as a string. A new
 * model starts from the defaults, where vendor is the first supported vendor. An existing model
 * goes through the companion factory, which sets isEdit to true.
 */
package com.seldaro.ai.ui.screens

import com.seldaro.ai.admin.GatewayCatalogService
import com.seldaro.core.feature.aigateway.model.AiGatewayModel

/**
 * Seed for the model-editor dialog. Materialised either from
 * default-add values or an existing [AiGatewayModel] for edit.
 */
private data class EditorSeed(
    val modelId: String = "",
    val displayName: String = "",
    val vendor: String = GatewayCatalogService.SUPPORTED_VENDORS.first(),
    val contextWindowTokens: String = "",
    val supportsTools: Boolean = false,
    val supportsVision: Boolean = false,
    val enabled: Boolean = true,
    val isEdit: Boolean = false,
) {
    companion object {
        /**
         * The vendor is lowercased and kept only if it is in SUPPORTED_VENDORS; otherwise it falls
         * back to the first entry. For example, "OpenAI" becomes "openai" when that form is
         * listed, and an unlisted vendor becomes the default.
         */
        fun from(model: AiGatewayModel): EditorSeed = EditorSeed(
            modelId = model.modelId,
            displayName = model.displayName,
            vendor =
                model.vendor
                    .lowercase()
                    .takeIf { it in GatewayCatalogService.SUPPORTED_VENDORS }
                    ?: GatewayCatalogService.SUPPORTED_VENDORS.first(),
            contextWindowTokens = model.contextWindowTokens.toString(),
            supportsTools = model.supportsTools,
            supportsVision = model.supportsVision,
            enabled = model.enabled,
            isEdit = true,
        )
    }
}
