package com.seldaro.core.feature.gathering.model

/**
 * Best-effort extraction of concrete coordinates and a label from a pasted map URL
 * (or a bare `lat,lng`). Parsing is fully offline: shared map links embed the place's
 * coordinates directly, so no network call (and no API key) is needed. Short
 * `maps.app.goo.gl` / `goo.gl/maps` links *cannot* be resolved offline; they are
 * flagged for the caller to surface a helpful message rather than resolved silently.
 */
object MapLinkParser {
    /** Host fragments that indicate an opaque short link we cannot resolve here. */
    private val SHORT_LINK_HOSTS = listOf("maps.app.goo.gl", "goo.gl/maps", "g.co/kgs", "maps.apple.com/p/")

    private val AT = Regex("@(-?\\d{1,3}(?:\\.\\d+)?),(-?\\d{1,3}(?:\\.\\d+)?)")
    private val BANG = Regex("!3d(-?\\d{1,3}(?:\\.\\d+)?)!4d(-?\\d{1,3}(?:\\.\\d+)?)")
    /**
     * The pair may be split by a literal comma or an encoded %2C.
     */
    private val PARAM = Regex("[?&#](?:q|query|ll|center|destination|daddr|cbll)=(-?\\d{1,3}(?:\\.\\d+)?)(?:,|%2C)\\s*(-?\\d{1,3}(?:\\.\\d+)?)", RegexOption.IGNORE_CASE)
    private val OSM_LAT = Regex("[?&]mlat=(-?\\d{1,3}(?:\\.\\d+)?)", RegexOption.IGNORE_CASE)
    private val OSM_LON = Regex("[?&]mlon=(-?\\d{1,3}(?:\\.\\d+)?)", RegexOption.IGNORE_CASE)
    private val GEO = Regex("^geo:(-?\\d{1,3}(?:\\.\\d+)?),(-?\\d{1,3}(?:\\.\\d+)?)", RegexOption.IGNORE_CASE)
    private val GEO_LABEL = Regex("\\(([^)]{1,120})\\)")
    /**
     * The separator is a comma or whitespace, and S or W negates, e.g. "12.5 S, 30 W" gives -12.5,
     * -30.
     */
    private val BARE = Regex("^\\s*(-?\\d{1,3}(?:\\.\\d+)?)\\s*°?\\s*([NnSs])?\\s*[,\\s]\\s*(-?\\d{1,3}(?:\\.\\d+)?)\\s*°?\\s*([EeWw])?\\s*$")
    private val PLACE_SEG = Regex("/place/([^/@?]+)")
    private val TEXT_Q = Regex("[?&](?:q|query|name|address)=([^&#]+)", RegexOption.IGNORE_CASE)

    fun parse(raw: String): ParsedMapLink? {
        val input = raw.trim()
        if (input.isEmpty()) return null

        // Bare coordinate pair (e.g. typed "lat, lng", optionally with N/S/E/W).
        bareCoordinates(input)?.let { return it }

        // geo: URI scheme: geo:{lat},{lng}[?q={lat},{lng}(Label)]
        geoUri(input)?.let { return it }

        // Short/opaque links can't be resolved offline.
        val lower = input.lowercase()
        // Substring test on the whole lowercased input, so a host appearing anywhere, even inside
        // a query, flags it; runs after the bare and geo: checks.
        if (SHORT_LINK_HOSTS.any { lower.contains(it) }) {
            return ParsedMapLink(url = input, needsRedirect = true)
        }

        // First match wins in this order: !3d/!4d, then q=-style params, then @, then mlat/mlon,
        // so a link holding several pairs yields the earliest kind.
        val coords = BANG.find(input)?.let { pointOf(it.groupValues[1], it.groupValues[2]) }
            ?: PARAM.find(input)?.let { pointOf(it.groupValues[1], it.groupValues[2]) }
            ?: AT.find(input)?.let { pointOf(it.groupValues[1], it.groupValues[2]) }
            ?: osm(input)

        return ParsedMapLink(
            latitude = coords?.latitude,
            longitude = coords?.longitude,
            label = extractLabel(input),
            url = input,
        )
    }

    /** Plain `lat,lng` (optionally with N/S/E/W) with no URL wrapper. */
    private fun bareCoordinates(input: String): ParsedMapLink? {
        val m = BARE.find(input) ?: return null
        var lat = m.groupValues[1].toDoubleOrNull() ?: return null
        var lng = m.groupValues[3].toDoubleOrNull() ?: return null
        if (m.groupValues[2].equals("S", true)) lat = -lat
        if (m.groupValues[4].equals("W", true)) lng = -lng
        val point = LatLng.orNull(lat, lng) ?: return null
        return ParsedMapLink(latitude = point.latitude, longitude = point.longitude)
    }

    /** `geo:lat,lng?q=lat,lng(Label)` — label from the parens; coordinates fall back to q=. */
    private fun geoUri(input: String): ParsedMapLink? {
        val m = GEO.find(input) ?: return null
        val labelInParens = GEO_LABEL.find(input)?.groupValues?.get(1)?.let(::decode)
        val label = labelInParens.orEmpty()
        // If LatLng.orNull rejects the geo: pair, the q= pair is tried instead.
        val point = pointOf(m.groupValues[1], m.groupValues[2])
            ?: PARAM.find(input)?.let { pointOf(it.groupValues[1], it.groupValues[2]) }
        return ParsedMapLink(point?.latitude, point?.longitude, label, input)
    }

    /** OpenStreetMap marker: `?mlat=&mlon=`. */
    private fun osm(input: String): LatLng? {
        // Both mlat and mlon must be present; if either is missing, there is no point.
        val lat = OSM_LAT.find(input)?.groupValues?.get(1) ?: return null
        val lng = OSM_LON.find(input)?.groupValues?.get(1) ?: return null
        return pointOf(lat, lng)
    }

    private fun pointOf(latStr: String, lngStr: String): LatLng? {
        val lat = latStr.toDoubleOrNull() ?: return null
        val lng = lngStr.toDoubleOrNull() ?: return null
        return LatLng.orNull(lat, lng)
    }

    private fun extractLabel(input: String): String {
        // A /place/ segment outranks q=/name text; labels are capped at 120 characters.
        PLACE_SEG.find(input)?.let { return decode(it.groupValues[1]).take(120) }
        TEXT_Q.find(input)?.let {
            val q = decode(it.groupValues[1])
            // Only the first text param is checked; if it is itself a coordinate pair, the label
            // stays empty.
            if (!BARE.matches(q)) return q.take(120)
        }
        return ""
    }

    /**
     * Percent escapes are gathered as bytes and decoded as UTF-8 at the end, so "%C3%A9" becomes
     * one character; '+' becomes a space.
     */
    private fun decode(value: String): String {
        val out = ArrayList<Byte>()
        var i = 0
        while (i < value.length) {
            when (val c = value[i]) {
                '+' -> { out.add(' '.code.toByte()); i++ }
                '%' -> {
                    val hex = if (i + 2 < value.length) value.substring(i + 1, i + 3).toIntOrNull(16) else null
                    if (hex != null) { out.add(hex.toByte()); i += 3 }
                    else { out.addAll(c.toString().encodeToByteArray().toList()); i++ }
                }
                else -> { out.addAll(c.toString().encodeToByteArray().toList()); i++ }
            }
        }
        return runCatching { out.toByteArray().decodeToString() }.getOrElse { value }.trim()
    }
}

/**
 * Merges a parsed link into [place]. Link coordinates are used unless the place already
 * has a device GPS fix; a blank label or map URL on the place is filled from the link.
 */
fun ParsedMapLink.applyTo(place: GatheringPlace): GatheringPlace {
    val coords = coordinates
    // Link coordinates are skipped only when the place has a device GPS fix that carries
    // coordinates.
    val keepGps = place.geo == GeoSource.DEVICE_GPS && place.coordinates != null
    val useLink = coords != null && !keepGps
    return place.copy(
        kind = if (place.kind == "UNSET") "MAP_PIN" else place.kind,
        label = if (place.label.isBlank()) label else place.label,
        latitude = if (useLink) coords!!.latitude else place.latitude,
        longitude = if (useLink) coords!!.longitude else place.longitude,
        geoSource = if (useLink) "MAP_LINK" else place.geoSource,
        mapUrl = if (url.isBlank()) place.mapUrl else url,
    )
}
