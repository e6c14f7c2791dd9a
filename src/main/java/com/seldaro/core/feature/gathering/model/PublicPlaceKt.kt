@file:JvmName("PublicPlaceKt")

package com.seldaro.core.feature.gathering.model

/**
 * Project a canonical [GatheringPlace] to the privacy-safe [PublicPlace].
 *
 * A physical address is surfaced ONLY when the visibility is [PlaceVisibility.PUBLIC], the place is not HOME and
 * it is not online-only. City/state is coarse and always included.
 */
fun GatheringPlace.toPublicPlace(s: PlaceStrings = PlaceStrings.EN): PublicPlace {
    val isHome = placeKind == PlaceKind.HOME
    // HOME and online-only places never expose an address, even when marked PUBLIC; failing any
    // check leaves it empty.
    val safeAddress = if (visibility == PlaceVisibility.PUBLIC && !isHome && !isOnlineOnly()) {
        joinParts(line1, line2, landmark)
    } else ""
    // Online-only places show the summary line instead; an empty address is passed as null.
    return PublicPlace(
        kind = kind,
        label = title(s),
        addressLine = safeAddress,
        city = city.trim(),
        state = state.trim(),
        displayLine = if (isOnlineOnly()) summaryLine(s)
        else joinParts(title(s), safeAddress.ifEmpty { null }, city, state),
        directionsAvailable = canShowDirections(s),
        online = isOnlineOnly() || hasOnlineStream,
    )
}
