/*
 * Renders a form for posting a job and submits it through the job view model. Fifteen text states
 * are held with remember, each one tied to a SeldaroTextField whose onValueChange writes the typed
 * text back. A scrolling column of fields sits under a top bar whose back action returns through
 * the shared navigator. Submit packs the current values into a CreateJobRequest and passes it to
 * createJob, along with a lambda that also navigates back. The values are kept with remember and
 * not rememberSaveable, so they last across recompositions but are lost when this composition is
 * left.
 */
package com.seldaro.communication.job.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

import com.seldaro.communication.job.viewModel.JobViewModel
import com.seldaro.core.feature.job.network.CreateJobRequest
import com.seldaro.ui.component.button.SeldaroButton
import com.seldaro.ui.component.input.SeldaroTextField
import com.seldaro.ui.component.lifecycle.rememberViewModel
import com.seldaro.ui.component.navigation.SeldaroTopBar
import com.seldaro.ui.navigation.navigator.AppNavigator
import com.seldaro.ui.theme.SeldaroDesignSystem

/**
 * Holds no fields of its own; all form state lives inside Content.
 */
class JobPostScreen {

    @Composable
    fun Content() {
        // The view model comes from rememberViewModel with a factory lambda, and createJob is the
        // only call this screen makes on it.
        val model = rememberViewModel { JobViewModel() }
        // Every field, numeric ones included, starts as an empty string, so each box shows only
        // its placeholder until the user types.
        var headline by remember { mutableStateOf("") }
        var designation by remember { mutableStateOf("") }
        var employmentType by remember { mutableStateOf("") }
        var jobDescription by remember { mutableStateOf("") }
        // Openings and the two experience bounds are kept as raw text while editing and only
        // turned into whole numbers at submit time.
        var openings by remember { mutableStateOf("") }
        var minExperience by remember { mutableStateOf("") }
        var maxExperience by remember { mutableStateOf("") }
        var skills by remember { mutableStateOf("") }
        // The salary bounds stay strings all the way into the request, so any text typed here is
        // sent.
        var minSalary by remember { mutableStateOf("") }
        var maxSalary by remember { mutableStateOf("") }
        var companyName by remember { mutableStateOf("") }
        var contactPerson by remember { mutableStateOf("") }
        var phone by remember { mutableStateOf("") }
        var city by remember { mutableStateOf("") }
        var address by remember { mutableStateOf("") }

        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The top bar's back action uses the same navigateBackSafe call as a successful
            // submit, so both routes leave the screen the same way.
            SeldaroTopBar(title = "Post a job", onBack = { AppNavigator.shared().navigateBackSafe() })

            // The padding comes before verticalScroll in the modifier chain, so the scrolling
            // content moves inside a fixed padded frame.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(SeldaroDesignSystem.spacing.lg)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The form has two groups, job details and company details, and each opens with a
                // SectionTitle.
                SectionTitle("Basic job details")
                SeldaroTextField(value = headline, onValueChange = { headline = it }, placeholder = "Job posting headline")
                Spacer(Modifier.height(SeldaroDesignSystem.spacing.sm))
                SeldaroTextField(value = designation, onValueChange = { designation = it }, placeholder = "Designation")
                Spacer(Modifier.height(SeldaroDesignSystem.spacing.sm))
                // Employment type is free text, and the placeholder only suggests values; nothing
                // restricts what is entered.
                SeldaroTextField(value = employmentType, onValueChange = { employmentType = it }, placeholder = "Employment Type (e.g. Full Time, Permanent)")
                Spacer(Modifier.height(SeldaroDesignSystem.spacing.sm))
                SeldaroTextField(value = jobDescription, onValueChange = { jobDescription = it }, placeholder = "Job Description")
                Spacer(Modifier.height(SeldaroDesignSystem.spacing.sm))
                SeldaroTextField(value = openings, onValueChange = { openings = it }, placeholder = "No Of Openings")
                Spacer(Modifier.height(SeldaroDesignSystem.spacing.sm))
                SeldaroTextField(value = minExperience, onValueChange = { minExperience = it }, placeholder = "Min Experience (years)")
                Spacer(Modifier.height(SeldaroDesignSystem.spacing.sm))
                SeldaroTextField(value = maxExperience, onValueChange = { maxExperience = it }, placeholder = "Max Experience (years)")
                Spacer(Modifier.height(SeldaroDesignSystem.spacing.sm))
                // Skills are typed as one box; splitting on commas, if any, is not done here.
                SeldaroTextField(value = skills, onValueChange = { skills = it }, placeholder = "Skills (comma separated)")
                Spacer(Modifier.height(SeldaroDesignSystem.spacing.sm))
                SeldaroTextField(value = minSalary, onValueChange = { minSalary = it }, placeholder = "Min Salary")
                Spacer(Modifier.height(SeldaroDesignSystem.spacing.sm))
                SeldaroTextField(value = maxSalary, onValueChange = { maxSalary = it }, placeholder = "Max Salary")

                // The larger lg gap sets the company group apart from the sm gaps used between
                // fields within a group.
                Spacer(Modifier.height(SeldaroDesignSystem.spacing.lg))
                SectionTitle("About company")
                SeldaroTextField(value = companyName, onValueChange = { companyName = it }, placeholder = "Company Name")
                Spacer(Modifier.height(SeldaroDesignSystem.spacing.sm))
                SeldaroTextField(value = contactPerson, onValueChange = { contactPerson = it }, placeholder = "Contact Person Name")
                Spacer(Modifier.height(SeldaroDesignSystem.spacing.sm))
                SeldaroTextField(value = phone, onValueChange = { phone = it }, placeholder = "Phone Number")
                Spacer(Modifier.height(SeldaroDesignSystem.spacing.sm))
                SeldaroTextField(value = city, onValueChange = { city = it }, placeholder = "City")
                Spacer(Modifier.height(SeldaroDesignSystem.spacing.sm))
                SeldaroTextField(value = address, onValueChange = { address = it }, placeholder = "Job Address")

                // An xxl gap separates the last field from the Submit button.
                Spacer(Modifier.height(SeldaroDesignSystem.spacing.xxl))
                // Whole-number fields are parsed without trimming, so "3" sends 3, while an empty
                // box, "abc" or " 3" all send 0. Salaries, skills and text fields are only trimmed
                // and go out as strings. The skills box is sent as one comma-separated string, and
                // city is sent as city. Nothing here checks that a min is at most its max.
                SeldaroButton(text = "Submit", onClick = {
                    model.createJob(
                        CreateJobRequest(
                            headline = headline.trim(),
                            designation = designation.trim(),
                            employmentType = employmentType.trim(),
                            description = jobDescription.trim(),
                            openings = openings.toIntOrNull() ?: 0,
                            minExperience = minExperience.toIntOrNull() ?: 0,
                            maxExperience = maxExperience.toIntOrNull() ?: 0,
                            skills = skills.trim(),
                            minSalary = minSalary.trim(),
                            maxSalary = maxSalary.trim(),
                            city = city.trim(),
                            address = address.trim(),
                            companyName = companyName.trim(),
                            contactPerson = contactPerson.trim(),
                            phone = phone.trim()
                        )
                    ) {
                        // Leaving the screen after submit happens only in this lambda handed to
                        // createJob, so the form stays open until the view model invokes it.
                        AppNavigator.shared().navigateBackSafe()
                    }
                })
                // The trailing xxxl spacer leaves room under the button so it does not sit flush
                // against the end of the scrolled content.
                Spacer(Modifier.height(SeldaroDesignSystem.spacing.xxxl))
            }
        }
    }
}

/** Heading above a group of form fields. */
@Composable
private fun SectionTitle(text: String) {
    // Draws the heading in the theme's titleMedium style made bold, in the onSurface colour, with
    // sm padding above and below so it stands apart from the fields.
    Text(
        text = text,
        style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold),
        color = MaterialTheme.colorScheme.onSurface,
        modifier = Modifier.padding(vertical = SeldaroDesignSystem.spacing.sm),
    )
}
