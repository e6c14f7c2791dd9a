/*
 * Holds one on/off switch per platform feature area, serializable with kotlinx.serialization for
 * encoding and decoding.
 */
package com.seldaro.core.feature.platform.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoded input missing a key takes the default; bookings,
 * education, crm, communication, social, passkeys, magicLink and integrations start off, and the
 * rest start on.
 */
@Serializable
data class PlatformFeatureFlags(
    val inventory: Boolean = true,
    val pointOfSale: Boolean = true,
    val onlineStore: Boolean = true,
    val wallet: Boolean = true,
    val transactions: Boolean = true,
    val catalog: Boolean = true,
    val customers: Boolean = true,
    val employees: Boolean = true,
    val bookings: Boolean = false,
    val education: Boolean = false,
    val crm: Boolean = false,
    val payments: Boolean = true,
    val notifications: Boolean = true,
    val communication: Boolean = false,
    val social: Boolean = false,
    val passkeys: Boolean = false,
    val magicLink: Boolean = false,
    val integrations: Boolean = false,
    val analytics: Boolean = true,
    val reports: Boolean = true,
)
