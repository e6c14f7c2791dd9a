package com.seldaro.core.feature.gathering.model

/*
 * Small presentation helpers for [GatheringPlace]: titles, one-line summaries, address blocks,
 * directions targets, calendar locations and duplicate fingerprints.
 */

fun joinParts(vararg parts: String?): String =
    parts
        .map { it?.trim().orEmpty() }
        .filter { it.isNotEmpty() }
        .distinctBy { it.lowercase() } // collapse "Named place" repeated across name/address
        .joinToString(", ")

/**
 * The when is exhaustive, so a new HomeOf value will not compile until it gets a spoken name here.
 */
private fun spokenName(
    home: HomeOf,
    s: PlaceStrings,
): String =
    when (home) {
        HomeOf.BRIDE -> s.brideHome
        HomeOf.GROOM -> s.groomHome
        HomeOf.COUPLE -> s.coupleHome
        HomeOf.FAMILY -> s.familyHome
        HomeOf.OTHER -> s.residence
        HomeOf.HOST -> s.hostHome
        HomeOf.HONOREE -> s.honoreeHome
    }

/**
 * The **title** of the place. Online places use the provider (or the localized "online");
 * otherwise the named [label][GatheringPlace.label], then the spoken home name, then the
 * generic residence for a home, then the first non-empty of [line1], [line2] and city, and
 * finally the localized "pinned location" when only coordinates are known.
 */
fun GatheringPlace.title(s: PlaceStrings = PlaceStrings.EN): String {
    // The title uses onlineProvider, but directions and calendar locations use onlineUrl.
    if (isOnlineOnly()) return onlineProvider.trim().ifBlank { s.online }
    when {
        label.isNotBlank() -> return label.trim()
        home != null -> return spokenName(home!!, s)
        placeKind == PlaceKind.HOME -> return s.residence
        line1.trim().ifEmpty { null } != null -> return line1.trim()
        line2.trim().ifEmpty { null } != null -> return line2.trim()
        city.trim().ifEmpty { null } != null -> return city.trim()
        coordinates != null -> return s.pinnedLocation
    }
    // Nothing usable was set, so callers get "" rather than a placeholder.
    return "" // unloaded / empty stub
}

/**
 * Everything other than the title, with repeats of the title dropped and the state skipped when
 * it equals the city. For a named place the city/state serve as a single-line address.
 */
fun GatheringPlace.subtitle(s: PlaceStrings = PlaceStrings.EN): String {
    // line1 is never part of the subtitle, and parts equal to the title are skipped so the title
    // is not repeated.
    if (isOnlineOnly()) return "" // the URL IS the whole place — no secondary line
    val title = title(s)
    return joinParts(
        line2.takeUnless { it.equals(title, ignoreCase = true) },
        city.takeUnless { it.equals(title, ignoreCase = true) },
        state.takeUnless { it.equals(title, ignoreCase = true) || it.equals(city, ignoreCase = true) },
    )
}

/**
 * The single readable line across list cards, compact summaries, and search results: the named
 * [title][title], then the secondary line when there is one. Empty only when the place genuinely
 * has nothing — callers can branch on `isEmpty()` there.
 */
fun GatheringPlace.summaryLine(s: PlaceStrings = PlaceStrings.EN): String {
    if (isOnlineOnly()) {
        val url = onlineProvider.trim()
        return if (url.isEmpty()) s.online else s.online + " — " + url
    }
    val title = title(s)
    val addr = subtitle(s)
    return when {
        title.isEmpty() && addr.isEmpty() -> ""
        addr.isEmpty() -> title
        title.isEmpty() -> addr
        else -> "$title · $addr"
    }
}

/** Locality tail — "City, District, 560078" — for one-line card summaries. */
private fun GatheringPlace.localityLine(s: PlaceStrings): String {
    val titleLower = title(s)
    // When the title fell back to the city, the city is left out here so it is not shown twice.
    val city = city.trim().takeUnless { it.equals(titleLower, ignoreCase = true) }.orEmpty()
    val district = district.trim()
    val pin = pinCode.trim()
    return buildString {
        if (city.isNotEmpty()) append(city)
        if (district.isNotEmpty() && !district.equals(city, ignoreCase = true)) {
            if (isNotEmpty()) append(", ")
            append(district)
        }
        if (pin.isNotEmpty()) {
            // The PIN follows a space, not a comma: "Bengaluru, Urban 560078".
            if (isNotEmpty()) append(" ")
            append(pin)
        }
    }
}

/**
 * The full address for a confirmation screen / notes body, one ordered, deduped part per line.
 * [countryCode] is only reported for non-Indian codes.
 */
fun GatheringPlace.addressBlock(
    s: PlaceStrings = PlaceStrings.EN,
    includeCountry: Boolean = false,
): List<String> {
    if (isOnlineOnly()) return listOfNotNull(title(s).takeIf { it.isNotEmpty() })
    // The title is always first, then exactly what was typed.
    val parts =
        buildList {
            title(s).ifEmpty { null }?.let { add(it) }
            line1.trim().ifEmpty { null }?.let { add(it) }
            line2.trim().ifEmpty { null }?.let { add(it) }
            landmark.trim().ifEmpty { null }?.let { add(it) }
            localityLine(s).ifEmpty { null }?.let { add(it) }
            state.trim().takeIf { it.isNotEmpty() && !it.equals(city.trim(), ignoreCase = true) }?.let { add(it) }
            // Country appears only on request and never for "IN". It is always uppercased.
            if (includeCountry && countryCode.isNotBlank() && !countryCode.equals("IN", ignoreCase = true)) {
                add(countryCode.uppercase())
            }
        }
    // Case-insensitive dedupe keeps the first copy, so a title equal to line1 stays in the title
    // slot.
    return parts.distinctBy { it.lowercase() }
}

/**
 * The venue's access window, or "" when no valid hours were given. The caller passes its own
 * time formatter ([fmt] renders a minute-of-day as e.g. "10AM") so each platform keeps its
 * locale rules.
 */
fun GatheringPlace.accessWindowLabel(
    s: PlaceStrings = PlaceStrings.EN,
    fmt: (Int) -> String,
): String {
    val start = accessStartMinute ?: return ""
    val end = accessEndMinute ?: return ""
    // Equal or reversed times are rejected, which also drops windows past midnight such as 1320 to
    // 120.
    if (end <= start) return ""
    // The localized template's %1$s/%2$s placeholders take the start and end times.
    return s.hallOpen.replace("%1\$s", fmt(start)).replace("%2\$s", fmt(end))
}

/**
 * Where "Directions" should send the user. Online gatherings have no physical destination, so they
 * return [DirectionsTarget.Online] (the host opens the join URL) rather than a maps query;
 * everything else routes to maps.
 */
fun GatheringPlace.directionsTarget(s: PlaceStrings = PlaceStrings.EN): DirectionsTarget? {
    // With a blank URL an online place has no target, so canShowDirections is false.
    if (isOnlineOnly()) return onlineUrl.trim().ifEmpty { null }?.let { DirectionsTarget.Online(it) }
    // A map pin routes by exact coordinates, labelled with the place title (or the city).
    routableCoordinates?.let { c ->
        return DirectionsTarget.Coordinates(
            c.latitude,
            c.longitude,
            title(s).ifEmpty { city.trim() },
        )
    }
    // Coordinates take precedence over mapUrl, and mapUrl over the typed address.
    mapUrl.trim().ifEmpty { null }?.let { return DirectionsTarget.Link(it) }
    val q = joinParts(label, line1, line2, landmark, city, state, pinCode)
    if (q.isNotEmpty()) return DirectionsTarget.Query(q)
    return null
}

/** Whether the "Directions" action has anywhere meaningful to send the user. */
fun GatheringPlace.canShowDirections(s: PlaceStrings = PlaceStrings.EN): Boolean = directionsTarget(s) != null

/**
 * The single readable text query to hand to a maps app when there are no usable coordinates —
 * the address in order (name, street lines, landmark, city, state, PIN).
 */
fun GatheringPlace.mapsSearchQuery(): String = joinParts(label, line1, line2, landmark, city, state, pinCode)

/**
 * The value for an iCalendar `LOCATION:` property — a single human-readable line, or (online
 * events) the meeting URL when [includeOnlineUrl] is set. Returns "" when there's nothing
 * to say. Coordinates are used as a textual fallback only if no address text exists.
 */
fun GatheringPlace.icsLocation(
    s: PlaceStrings = PlaceStrings.EN,
    includeOnlineUrl: Boolean,
): String {
    if (isOnlineOnly()) {
        // This may be "" when no URL was entered, unlike the localized fallback below.
        if (includeOnlineUrl) return onlineUrl.trim()
        return s.online
    }
    val text = joinParts(label, line1, line2, landmark, city, state, pinCode)
    if (text.isNotEmpty()) return text
    val c = routableCoordinates ?: return ""
    return "${formatCoord(c.latitude)}, ${formatCoord(c.longitude)}"
}

/**
 * Rounds to six decimals, then drops a trailing ".0", so 12.34567891 gives "12.345679" and 77.0
 * gives "77".
 */
fun formatCoord(v: Double): String {
    // Six decimal places (~0.1 m) is plenty for a venue.
    val rounded = (kotlin.math.round(v * 1_000_000) / 1_000_000).toString()
    return if (rounded.endsWith(".0")) rounded.dropLast(2) else rounded
}

/** Wraps free-text venue data as an "UNSET" place carrying the trimmed text. */
fun GatheringPlace.Companion.fromFreeText(text: String): GatheringPlace = GatheringPlace("UNSET", text.trim())

/**
 * Duplicate fingerprint. Exact coordinates when present, else a normalized label + address
 * blend — only EXACT address matches collapse, over-erring toward keeping both.
 */
fun GatheringPlace.fingerprint(): String {
    // Coordinates win over text, and the six-decimal rounding means pins closer than that produce
    // the same fingerprint.
    routableCoordinates?.let { return "geo:${formatCoord(it.latitude)},${formatCoord(it.longitude)}" }
    fun norm(s: String): String {
        val lower = s.lowercase()
        // Only letters, digits and plain spaces survive, so "St. Mary's  Hall" and "st marys hall"
        // match. A tab is dropped rather than treated as a space.
        val filtered = lower.filter { it.isLetterOrDigit() || it == ' ' }
        return filtered.split(' ').filter { it.isNotBlank() }.joinToString(" ")
    }
    // Only label, line1, city and PIN are compared, so places differing in line2, landmark or
    // state still collapse.
    return "txt:${norm(label)}|${norm(line1)}|${norm(city)}|${norm(pinCode)}"
}
