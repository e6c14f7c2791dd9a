package com.seldaro.printing.model

import kotlinx.serialization.Serializable

/** Document/job protocol families. */
@Serializable enum class ProtocolType { EscPos, Zpl, Ipp, Html, Raster }
