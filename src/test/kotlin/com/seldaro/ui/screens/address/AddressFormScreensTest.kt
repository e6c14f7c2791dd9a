/*
 * Drives the create and edit address screens under Robolectric and reads the results back from the
 * stubs.backend Db. start builds the app graph and adds the commerce and UI modules. field finds
 * an editable node by its label text, and stored looks up a live /api/address record by house
 * while holding the Db lock. Each test enters values, taps the button through its click semantics
 * action and polls the stored record until the write lands.
 */
package com.seldaro.ui.screens.address

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.seldaro.commerce.feature.address.viewModel.AddressViewModel
import com.seldaro.core.feature.address.model.Address
import com.seldaro.ai.ui.setAppContent
import com.seldaro.ai.ui.startAppGraph
import com.seldaro.commerce.di.commerceModule
import com.seldaro.ui.di.uiModule
import com.seldaro.ui.screens.address.create.CreateAddressScreen
import com.seldaro.ui.screens.address.edit.EditAddressScreen
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.loadKoinModules
import org.robolectric.RobolectricTestRunner
import stubs.backend.Db
import stubs.backend.create
import stubs.backend.j
import stubs.backend.long
import stubs.backend.str

/** The address forms against the backend stand-in: what the user types is what the server stores. */
@RunWith(RobolectricTestRunner::class)
class AddressFormScreensTest {
    @get:Rule
    val rule = createComposeRule()

    /** The app's graph with the commerce and UI modules the address screens resolve from. */
    private fun start() {
        startAppGraph()
        loadKoinModules(listOf(commerceModule, uiModule))
    }

    /**
     * Matches a node that both accepts text and carries the label; it fails if no field or several
     * fields match.
     */
    private fun field(label: String) = rule.onNode(hasSetTextAction() and hasText(label))

    /**
     * Reads under the Db lock, the same lock the edit test takes while seeding. Returns null until
     * a record with that house exists.
     */
    private fun stored(house: String) = synchronized(Db) { Db.live("/api/address").firstOrNull { it.str("house") == house } }

    @Test
    fun floorAndUnitAreSavedWithANewAddress() {
        start()
        rule.setAppContent { CreateAddressScreen().Content() }

        // Each test uses its own house value, so stored finds only that test's record.
        field("House / Flat No.").performTextInput("Create-12")
        field("Floor").performTextInput("3")
        field("Unit").performTextInput("B2")
        field("Area / Street").performTextInput("North Street")
        field("PIN Code").performTextInput("560001")
        field("City").performTextInput("Metro")
        field("State").performTextInput("KA")
        rule.waitForIdle()
        // The OnClick semantics action invokes the button's click handler directly, without a
        // touch event.
        rule.onNode(hasText("Save") and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)

        rule.waitUntil(10_000) { stored("Create-12") != null }
        val saved = stored("Create-12")!!
        assertEquals("3", saved.str("floor"))
        // The value typed into Unit is stored as flatNumber.
        assertEquals("B2", saved.str("flatNumber"))
    }

    @Test
    fun editedFlatNumberAndFloorAreSentWithTheUpdate() {
        start()
        val address = Address(house = "Edit-7", area = "North Street", city = "Metro", state = "KA", zipCode = 560001L, flatNumber = "1A", floor = "2")
        // Seeds the record under address.id, so the update from the edit screen targets this
        // record.
        synchronized(Db) { create("/api/address", j("id" to address.id, "house" to "Edit-7", "flatNumber" to "1A", "floor" to "2")) }
        val model = AddressViewModel()
        model.setEditAddress(address)
        // Composes only after the view model holds the edit address, so the screen opens with its
        // values.
        rule.waitUntil(5_000) { model.editAddress.value.id == address.id }
        rule.setAppContent { EditAddressScreen().Content() }

        // The edit screen labels this field Flat No., where the create screen uses Unit.
        field("Flat No.").performTextReplacement("9C")
        field("Floor").performTextReplacement("5")
        rule.waitForIdle()
        rule.onNode(hasText("Update Address") and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)

        // The test treats a v above 0 as the sign that the update has reached the stored record.
        rule.waitUntil(10_000) { stored("Edit-7")!!.long("v") > 0 }
        val saved = stored("Edit-7")!!
        assertEquals("9C", saved.str("flatNumber"))
        assertEquals("5", saved.str("floor"))
    }
}
