/*
 * Tests MapLinkParser on pasted coordinate text and map links, and how a parsed link merges into a
 * GatheringPlace.
 */
package com.seldaro.core.feature.gathering.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class MapLinkParserTest {

    @Test
    fun parsesCoordinatesAndLabelFromPastedLinks() {
        // The S and W hemisphere letters make the values negative.
        val bare = MapLinkParser.parse("12.5 S, 30 W")!!
        assertEquals(-12.5, bare.latitude!!, 0.0)
        assertEquals(-30.0, bare.longitude!!, 0.0)

        // The coordinates come from the @lat,lng part and the label from the place segment, with +
        // read as a space.
        val google = MapLinkParser.parse("https://www.google.com/maps/place/Taj+Palace/@18.9217,72.8330,17z")!!
        assertEquals(LatLng(18.9217, 72.833), google.coordinates)
        assertEquals("Taj Palace", google.label)
    }

    @Test
    fun shortLinksAreFlaggedNotResolved() {
        val short = MapLinkParser.parse("https://maps.app.goo.gl/AbCd123")!!
        assertTrue(short.needsRedirect)
        assertNull(short.coordinates)
    }

    @Test
    fun applyingALinkKeepsADeviceGpsFix() {
        val gps = GatheringPlace(latitude = 1.0, longitude = 2.0, geoSource = "DEVICE_GPS")
        // A DEVICE_GPS fix wins over the link's coordinates, though the kind still becomes
        // MAP_PIN. An empty place instead takes the link's coordinates and is marked MAP_LINK.
        val merged = MapLinkParser.parse("geo:10.0,20.0")!!.applyTo(gps)
        assertEquals(LatLng(1.0, 2.0), merged.coordinates)
        assertEquals("MAP_PIN", merged.kind)

        val pinned = MapLinkParser.parse("geo:10.0,20.0")!!.applyTo(GatheringPlace())
        assertEquals(LatLng(10.0, 20.0), pinned.coordinates)
        assertEquals("MAP_LINK", pinned.geoSource)
    }
}
