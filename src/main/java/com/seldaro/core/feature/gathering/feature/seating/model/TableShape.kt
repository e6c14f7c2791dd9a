/*
 * Lists the shapes a Table can take; serialization writes each constant by name.
 */
package com.seldaro.core.feature.gathering.feature.seating.model

import kotlinx.serialization.Serializable

@Serializable
enum class TableShape { ROUND, RECTANGULAR, SQUARE, LONG }
