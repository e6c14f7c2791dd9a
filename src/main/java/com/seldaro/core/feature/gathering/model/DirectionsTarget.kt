package com.seldaro.core.feature.gathering.model

/** 길찾기 대상 표현. 좌표, 링크, 검색어, 온라인 URL 중 하나. */
sealed interface DirectionsTarget {
    data class Coordinates(
        val latitude: Double,
        val longitude: Double,
        val label: String,
    ) : DirectionsTarget

    /**
     * Link and Online both hold a URL but stay distinct types for matching.
     */
    data class Link(val url: String) : DirectionsTarget
    data class Query(val text: String) : DirectionsTarget
    data class Online(val url: String) : DirectionsTarget
}
