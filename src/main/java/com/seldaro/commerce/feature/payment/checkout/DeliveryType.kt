/*
 * Delivery options a checkout can carry, serialized by their constant names.
 */
package com.seldaro.commerce.feature.payment.checkout

import kotlinx.serialization.Serializable

@Serializable
enum class DeliveryType { TAKE_AWAY, HOME_DELIVERY, DINE_IN }
