/*
 * Serializable invite delivery channels, likewise encoded by constant name through
 * kotlinx.serialization.
 */
package com.seldaro.core.feature.gathering.model

import kotlinx.serialization.Serializable

@Serializable
enum class InviteChannel { WHATSAPP, SMS, EMAIL, IN_APP, LINK }
