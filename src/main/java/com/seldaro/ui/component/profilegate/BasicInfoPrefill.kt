/*
 * Holds starting name, WhatsApp and address values that the profile gate passes to
 * SeldaroBasicInfoForm.
 */
package com.seldaro.ui.component.profilegate

data class BasicInfoPrefill(
    val name: String = "",
    val whatsapp: String = "",
    val address: String = "",
)
