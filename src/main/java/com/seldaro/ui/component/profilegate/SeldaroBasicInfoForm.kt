/*
 * Renders a profile form whose visible fields, their order and which of them block submission all
 * come from the spec passed in. Each field's text or choice lives in local Compose state, and
 * every edit triggers a recomposition that recomputes whether submit is allowed. On click, all six
 * values are packed into one input object and handed to the caller, including values for fields
 * the spec does not show. The caller owns the submitting and error flags; the form only reflects
 * them.
 */
package com.seldaro.ui.component.profilegate

import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType

import com.seldaro.ui.theme.SeldaroDesignSystem

/**
 * The basic-info form, rendered from a [BasicInfoFieldSpec]:
 * only [BasicInfoFieldSpec.fields] are shown, those in [BasicInfoFieldSpec.required] are
 * marked and blocking, and submit is enabled only once every required field is non-blank.
 * Pre-fill values only seed the initial field values.
 *
 * [onSubmit] receives a [BasicInfoInput].
 */
@Composable
fun SeldaroBasicInfoForm(
    spec: BasicInfoFieldSpec,
    prefill: BasicInfoPrefill,
    submitting: Boolean,
    error: String?,
    onSubmit: (BasicInfoInput) -> Unit,
) {
    // remember has no key here, so a different prefill passed on a later recomposition does not
    // reset fields the user has already seen.
    var name by remember { mutableStateOf(prefill.name) }
    var whatsapp by remember { mutableStateOf(prefill.whatsapp) }
    var address by remember { mutableStateOf(prefill.address) }
    // Business type and role start empty rather than from prefill, so a required one blocks submit
    // until the user types something.
    var businessType by remember { mutableStateOf("") }
    var jobType by remember { mutableStateOf("") }
    // Zero means no gender chosen; the selector only emits 1, 2 or 3, so once a chip is picked the
    // value can never go back to 0.
    var gender by remember { mutableStateOf(0) }

    // Enable submit only when every required field is non-blank.
    val canSubmit = spec.required.all { field ->
        when (field) {
            // The when has no else branch and is the lambda's result, so adding a ProfileField
            // constant forces a new branch here. Blank checks ignore whitespace, so "   " still
            // blocks.
            ProfileField.NAME -> name.isNotBlank()
            ProfileField.WHATSAPP -> whatsapp.isNotBlank()
            ProfileField.ADDRESS -> address.isNotBlank()
            ProfileField.BUSINESS_TYPE -> businessType.isNotBlank()
            ProfileField.JOB_TYPE -> jobType.isNotBlank()
            ProfileField.GENDER -> gender != 0
        }
    }

    // The vertical scroll keeps the submit button reachable when many fields plus the on-screen
    // keyboard exceed the screen height.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(SeldaroDesignSystem.spacing.xxl),
        verticalArrangement = Arrangement.spacedBy(SeldaroDesignSystem.spacing.md),
    ) {
        Text(text = spec.title, style = MaterialTheme.typography.headlineSmall)
        spec.subtitle?.let {
            Text(
                text = it,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        Spacer(Modifier.height(SeldaroDesignSystem.spacing.sm))

        // Fields render in spec.fields order; a field listed twice would render twice, with both
        // copies bound to the same state.
        for (field in spec.fields) {
            // A field shown but not required can be left blank; its value is still sent on submit.
            val required = field in spec.required
            when (field) {
                ProfileField.NAME -> LabeledField(
                    label = "Your name",
                    value = name,
                    required = required,
                    keyboardType = KeyboardType.Text,
                    onChange = { name = it },
                )

                ProfileField.WHATSAPP -> LabeledField(
                    label = "WhatsApp number",
                    value = whatsapp,
                    required = required,
                    keyboardType = KeyboardType.Phone,
                    onChange = { whatsapp = it },
                )

                ProfileField.ADDRESS -> LabeledField(
                    label = "Address",
                    value = address,
                    required = required,
                    keyboardType = KeyboardType.Text,
                    onChange = { address = it },
                )

                ProfileField.BUSINESS_TYPE -> LabeledField(
                    label = "Business type",
                    value = businessType,
                    required = required,
                    keyboardType = KeyboardType.Text,
                    onChange = { businessType = it },
                )

                ProfileField.JOB_TYPE -> LabeledField(
                    label = "Your role",
                    value = jobType,
                    required = required,
                    keyboardType = KeyboardType.Text,
                    onChange = { jobType = it },
                )

                // The selector takes no required flag, so gender gets no asterisk even when it is
                // required.
                ProfileField.GENDER -> GenderSelector(
                    gender = gender,
                    onChange = { gender = it },
                )
            }
        }

        // The error sits just above the button, so a failed submit shows its message next to the
        // control that caused it.
        error?.let {
            Text(
                text = it,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.error,
            )
        }

        Spacer(Modifier.height(SeldaroDesignSystem.spacing.xs))
        // Values are sent untrimmed: a name typed as " Ana " passes the blank check and arrives
        // with its spaces.
        Button(
            onClick = {
                onSubmit(
                    BasicInfoInput(
                        name = name,
                        whatsapp = whatsapp,
                        address = address,
                        businessTypeId = businessType,
                        jobTypeId = jobType,
                        gender = gender,
                    ),
                )
            },
            enabled = canSubmit && !submitting,
            modifier = Modifier.fillMaxWidth(),
        ) {
            // While submitting, the spinner replaces the label and the button stays disabled,
            // which blocks repeated taps from sending duplicate inputs.
            if (submitting) {
                CircularProgressIndicator(
                    modifier = Modifier.size(SeldaroDesignSystem.icons.sm),
                )
            } else {
                Text(spec.submitLabel)
            }
        }
    }
}

/**
 * Single-line text field that marks a required field by appending an asterisk to its label, e.g.
 * "Address" becomes "Address *".
 */
@Composable
private fun LabeledField(
    label: String,
    value: String,
    required: Boolean,
    keyboardType: KeyboardType,
    onChange: (String) -> Unit,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(if (required) "$label *" else label) },
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
}

/**
 * Shows one chip per option and marks as selected only the chip whose number equals gender; with
 * gender 0, no chip is selected.
 */
@Composable
private fun GenderSelector(gender: Int, onChange: (Int) -> Unit) {
    val options = listOf(1 to "Male", 2 to "Female", 3 to "Other")
    Row(
        horizontalArrangement = Arrangement.spacedBy(SeldaroDesignSystem.spacing.sm),
    ) {
        // Tapping the already selected chip sends the same number again, so there is no way to
        // clear the choice.
        for ((value, label) in options) {
            FilterChip(
                selected = gender == value,
                onClick = { onChange(value) },
                label = { Text(label) },
            )
        }
    }
}
