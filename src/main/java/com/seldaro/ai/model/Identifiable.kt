package com.seldaro.ai.model

/** A stored row with a numeric primary key. */
interface Identifiable {
    val id: Long
}
