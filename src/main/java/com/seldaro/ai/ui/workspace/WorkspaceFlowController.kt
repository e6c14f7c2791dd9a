/*
 * Runs a business-creation flow as a small state machine: business types load from the network,
 * the user selects one and continues to a details form, and submitting that form creates the
 * business through the view model and moves to a completion step. Every field the UI reads is
 * Compose snapshot state, so screens redraw when it changes. Once dispose is called, late network
 * callbacks leave state and callbacks untouched.
 */
package com.seldaro.ai.ui.workspace

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.seldaro.business.feature.business.viewModel.BusinessViewModel
import com.seldaro.business.feature.businessType.network.BusinessTypeNetwork
import com.seldaro.core.country.CountryCode
import com.seldaro.core.feature.business.business.model.Business
import com.seldaro.core.feature.businessType.model.BusinessType
import com.seldaro.core.feature.businessType.network.BusinessTypeRequest

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class WorkspaceFlowController(
    private val scope: CoroutineScope,
    private val businessVm: BusinessViewModel,
    private val config: WorkspaceUiConfig,
    private val onCompleteCb: (Business) -> Unit,
    private val onErrorCb: (String) -> Unit,
) {
    var step by mutableStateOf<Step>(Step.TypePick)
        private set

    val types: SnapshotStateList<BusinessType> = mutableStateListOf<BusinessType>()
    var typesLoading by mutableStateOf(false)
        private set
    var typesError by mutableStateOf<String?>(null)
        private set
    var selectedType by mutableStateOf<BusinessType?>(null)
        private set

    var isSubmitting by mutableStateOf(false)
        private set
    var formError by mutableStateOf<String?>(null)
        private set

    /**
     * Set by dispose and checked at the start of each async callback, so results that arrive after
     * the screen is gone change no state and call neither onCompleteCb nor onErrorCb.
     */
    private var disposed = false

    fun dispose() {
        disposed = true
    }

    fun loadTypes() {
        // Returns early while a load is in flight, so repeated calls do not start duplicate
        // requests.
        if (typesLoading || disposed) return
        typesLoading = true
        typesError = null
        BusinessTypeNetwork.shared().retrieve(BusinessTypeRequest("")) { body, error ->
            if (disposed) return@retrieve
            typesLoading = false
            if (body != null) {
                types.clear()
                types.addAll(body.payload)
            } else {
                // Uses the configured message when the failure carries no error text; the previous
                // type list is kept.
                typesError = error ?: config.strings.typeLoadFailed
            }
        }
    }

    fun selectType(type: BusinessType) {
        selectedType = type
    }

    fun continueFromType() {
        // Does nothing until a type has been selected.
        val t = selectedType ?: return
        formError = null
        step = Step.Details(t)
    }

    fun back() {
        formError = null
        // Only the Details step goes back, to TypePick; in the other steps this call just clears
        // the form error.
        if (step is Step.Details) step = Step.TypePick
    }

    fun submitDetails(
        name: String,
        email: String,
        mobile: String,
        dialCode: String,
        countryCode: String,
    ) {
        // Ignores repeat submits while a create request is running, and any submit made outside
        // the Details step.
        if (isSubmitting) return
        val details = (step as? Step.Details) ?: return
        val type = details.type

        // A whitespace-only name counts as empty; checks stop at the first failure, so only one
        // error message shows at a time.
        if (name.trim().isEmpty()) {
            formError = config.strings.errorNameRequired
            return
        }
        if (!isValidEmail(email)) {
            formError = config.strings.errorEmailInvalid
            return
        }
        formError = null
        isSubmitting = true

        // The trimmed form values are assigned to the view model before createNewBusiness is
        // called with the type.
        businessVm.nameForNewBusiness = name.trim()
        businessVm.emailForNewBusiness = email.trim()
        businessVm.mobileForNewBusiness = mobile.trim()
        businessVm.dialCodeForNewBusiness = CountryCode(countryCode, dialCode)
        businessVm.businessTypeForEdit = type.id
        businessVm.createNewBusiness(type) { b ->
            if (disposed) return@createNewBusiness
            isSubmitting = false
            // Success needs a business with a non-empty id; otherwise the error shows inline and
            // is also passed to onErrorCb.
            if (b != null && b.id.isNotEmpty()) {
                // Emitting runs in its own coroutine, so the step moves to Complete without
                // waiting for it.
                scope.launch { businessVm.repository.emitMyBusiness(b) }
                step = Step.Complete(b)
            } else {
                val msg = config.strings.errorCreateFailed
                formError = msg
                onErrorCb(msg)
            }
        }
    }

    fun finish() {
        if (disposed) return
        // Calls onCompleteCb only in the Complete step, with the business created there.
        val complete = step as? Step.Complete ?: return
        onCompleteCb(complete.business)
    }

    fun dismissError() {
        formError = null
    }
}
