/*
 * Four serializable creator statuses, encoded by kotlinx under each constant's name.
 */
package com.seldaro.core.feature.creator.model

import kotlinx.serialization.Serializable

@Serializable
enum class CreatorStatus { PENDING, APPROVED, REJECTED, SUSPENDED }
