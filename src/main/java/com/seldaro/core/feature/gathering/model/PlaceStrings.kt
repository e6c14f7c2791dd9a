package com.seldaro.core.feature.gathering.model

/** UI strings for venue/virtual labels. Always overridable. */
data class PlaceStrings(
    val tbd: String = "Venue to be announced",
    val online: String = "Online",
    val residence: String = "Residence",
    val brideHome: String = "Bride's residence",
    val groomHome: String = "Groom's residence",
    val coupleHome: String = "Our home",
    val familyHome: String = "Family home",
    val pinnedLocation: String = "Pinned location",
    val hallOpen: String = "Hall open %1\$s \u2013 %2\$s",
    val hostHome: String = "Host's home",
    val honoreeHome: String = "Guest of honour's home",
) { companion object { val EN = PlaceStrings() } }
