/*
 * Tests the display and directions rules of GatheringPlace, starting from a public venue that has
 * a label, line1 and city.
 */
package com.seldaro.core.feature.gathering.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class GatheringPlaceRulesTest {

    private val venue = GatheringPlace(
        kind = "VENUE", label = "Rose Hall", line1 = "12 MG Road", city = "Bengaluru",
        addressVisibility = "PUBLIC",
    )

    @Test
    fun publicPlaceShowsTheAddressOnlyForAPublicNonHomePlace() {
        assertEquals("12 MG Road", venue.toPublicPlace().addressLine)
        // The address line becomes empty once the visibility is not PUBLIC or the kind is HOME.
        assertEquals("", venue.copy(addressVisibility = "GUESTS_ONLY").toPublicPlace().addressLine)
        assertEquals("", venue.copy(kind = "HOME").toPublicPlace().addressLine)
    }

    @Test
    fun pinCodeGeoIsNeverRoutable() {
        val byPin = venue.copy(latitude = 12.9, longitude = 77.6, geoSource = "PIN_CODE")
        // Coordinates from a PIN_CODE source are not routable, so directions fall back to a text
        // query that joins label, line1 and city with commas.
        assertNull(byPin.routableCoordinates)
        assertEquals(DirectionsTarget.Query("Rose Hall, 12 MG Road, Bengaluru"), byPin.directionsTarget())

        val pinned = byPin.copy(geoSource = "MAP_LINK")
        // When the same coordinates come from a map link, directions use them, labelled with the
        // place label.
        assertEquals(DirectionsTarget.Coordinates(12.9, 77.6, "Rose Hall"), pinned.directionsTarget())
    }

    @Test
    fun onlineOnlyPlaceDirectsToItsJoinUrl() {
        val online = GatheringPlace(kind = "ONLINE", onlineUrl = "https://meet.example/x", onlineProvider = "Meet")
        assertEquals(DirectionsTarget.Online("https://meet.example/x"), online.directionsTarget())
        assertEquals("Meet", online.title())
    }
}
