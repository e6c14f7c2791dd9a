/*
 * The stages of the workspace flow: pick a type, fill in details for the chosen type, then show
 * the created business.
 */
package com.seldaro.ai.ui.workspace

import com.seldaro.core.feature.business.business.model.Business
import com.seldaro.core.feature.businessType.model.BusinessType

internal sealed class Step {
    data object TypePick : Step()
    data class Details(val type: BusinessType) : Step()
    data class Complete(val business: Business) : Step()
}
