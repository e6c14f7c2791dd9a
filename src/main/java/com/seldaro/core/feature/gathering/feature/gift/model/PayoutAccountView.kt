package com.seldaro.core.feature.gathering.feature.gift.model

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding tolerates missing keys; a whitespace-only gatheringId
 * also counts as unlinked.
 */
@Serializable
data class PayoutAccountView(
    val id: String = "",
    val bankName: String = "",
    val masked: String = "",
    val isDefault: Boolean = false,
    val isVerified: Boolean = false,
    val gatheringId: String = "" // "" => sem vínculo; preenchido => vinculado a esse gathering
) {
    // Usável se o gathering informado não estiver em branco e a conta não tiver vínculo ou bater com ele
    fun isUsableFor(gatheringId: String): Boolean =
        gatheringId.isNotBlank() && (this.gatheringId.isBlank() || this.gatheringId == gatheringId)
}
