package com.seldaro.core.feature.gathering.model

import kotlinx.serialization.Serializable

/**
 * A gathering location.
 *
 * ### The pin code only labels
 *
 * A PIN code is a human LABEL ([geoSource] `PIN_CODE`), never a lookup key. A place whose geo is
 * `PIN_CODE` or `NONE` gets no routable coordinates. That rule lives in [routableCoordinates].
 *
 * ### An empty profile is an unset place
 *
 * [kind] is a String with `UNSET` as the default rather than a nullable enum, and every enum is
 * stored as a String.
 */
@Serializable
data class GatheringPlace(
    val kind: String = "UNSET",
    /** Venue name. */
    val label: String = "",
    /** Who the place is home to; read through [home]. */
    val homeOf: String = "",
    // --- Address ---
    val line1: String = "",
    val line2: String = "",
    val landmark: String = "",
    val city: String = "",
    val district: String = "",
    val state: String = "",
    /** A LABEL, never an anchor: see the class doc. */
    val pinCode: String = "",
    val countryCode: String = "IN",
    val latitude: Double? = null,
    val longitude: Double? = null,
    val geoSource: String = "NONE",
    val mapUrl: String = "",
    val indoorMapUrl: String = "",
    // --- Access + access contact ---
    /** Minute-of-day access window. */
    val accessStartMinute: Int? = null,
    val accessEndMinute: Int? = null,
    /** Contact for access to the place. */
    val contactName: String = "",
    val contactPhone: String = "",
    val contactVisibleToGuests: Boolean = false,
    val directions: String = "",
    val parkingInfo: String = "",
    // --- Online presence ---
    val onlineUrl: String = "",
    val onlinePasscode: String = "",
    val onlineProvider: String = "",
    /** Stored [PlaceVisibility] wire value; see [visibility]. */
    val addressVisibility: String = "GUESTS_ONLY",
) {
    /**
     * Parsed on every read, not stored. It is null whenever PlaceKind.fromWire rejects kind. When
     * it is not ONLINE, isOnlineOnly falls back to the fields: a stream URL with a blank label, a
     * blank city and no coordinates.
     */
    val placeKind: PlaceKind? get() = PlaceKind.fromWire(kind)
    /**
     * An unrecognised geoSource reads as null here. routableCoordinates excludes only PIN_CODE and
     * NONE, so coordinates whose geoSource is not recognised still count as routable.
     */
    val geo: GeoSource? get() = GeoSource.fromWire(geoSource)
    /** Unknown values read as [PlaceVisibility.GUESTS_ONLY]. */
    val visibility: PlaceVisibility get() = PlaceVisibility.fromWire(addressVisibility) ?: PlaceVisibility.GUESTS_ONLY
    /**
     * Unlike visibility, there is no fallback here: an unrecognised homeOf reads as null, and
     * callers must handle that. isEmpty checks the raw homeOf string, so any non-blank value keeps
     * the place non-empty even when it reads as null here.
     */
    val home: HomeOf? get() = HomeOf.fromWire(homeOf)

    /** Both coordinates, or null when either is missing; independent of [geo]. */
    val coordinates: LatLng? get() = LatLng.orNull(latitude ?: return null, longitude ?: return null)

    /** The coordinates that may open a map app or route, or null when [geo] is `PIN_CODE` or `NONE`. */
    val routableCoordinates: LatLng?
        get() = coordinates.takeIf { geo != GeoSource.PIN_CODE && geo != GeoSource.NONE }

    /** True when there is a stream but no physical leg to route. */
    fun isOnlineOnly(): Boolean =
        placeKind == PlaceKind.ONLINE || (onlineUrl.isNotBlank() && label.isBlank() && city.isBlank() && coordinates == null)

    /** True when there is a stream alongside a physical place. */
    val hasOnlineStream: Boolean
        get() = onlineUrl.isNotBlank() && !isOnlineOnly()

    /** Nothing worth storing. */
    fun isEmpty(): Boolean =
        label.isBlank() && homeOf.isBlank() && line1.isBlank() && line2.isBlank() && landmark.isBlank() &&
            city.isBlank() && district.isBlank() && state.isBlank() && pinCode.isBlank() &&
            coordinates == null && mapUrl.isBlank() && indoorMapUrl.isBlank() &&
            onlineUrl.isBlank() && directions.isBlank() && parkingInfo.isBlank() &&
            contactName.isBlank() && contactPhone.isBlank() &&
            accessStartMinute == null && accessEndMinute == null
}
