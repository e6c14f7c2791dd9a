/*
 * Names the eight family keys that GatheringCategory maps category ids to. ALL fixes their order,
 * and GatheringCategory pairs that order by position with its id lists, so reordering ALL
 * reassigns whole lists to other families.
 */
package com.seldaro.core.feature.gathering.model

/**
 * The 8 category families (see [GatheringCategory.familyOf]).
 */
object GatheringFamily {

    const val LIFE_EVENTS = "LIFE_EVENTS"
    const val FESTIVALS_AND_RELIGIOUS = "FESTIVALS_AND_RELIGIOUS"
    const val CORPORATE = "CORPORATE"
    const val EDUCATION = "EDUCATION"
    const val COMMUNITY_AND_SOCIAL = "COMMUNITY_AND_SOCIAL"
    const val SPORTS_AND_RECREATION = "SPORTS_AND_RECREATION"
    const val ARTS_AND_ENTERTAINMENT = "ARTS_AND_ENTERTAINMENT"
    /**
     * GENERIC is also what familyOf returns for null, blank or unknown ids.
     */
    const val GENERIC = "GENERIC"

    /** All families, in order. */
    val ALL = listOf(
        LIFE_EVENTS,
        FESTIVALS_AND_RELIGIOUS,
        CORPORATE,
        EDUCATION,
        COMMUNITY_AND_SOCIAL,
        SPORTS_AND_RECREATION,
        ARTS_AND_ENTERTAINMENT,
        GENERIC,
    )
}
