/*
 * Bundles the English texts of a workspace setup flow in one immutable value: a type-choice step,
 * a details form with validation and creation errors, and a completion step, plus a shared back
 * label.
 */
package com.seldaro.ai.ui.workspace

/**
 * Since every field has a default, WorkspaceUiStrings() gives the full English set, and
 * copy(nameLabel = "...") replaces single entries while keeping the rest.
 */
data class WorkspaceUiStrings(
    val typeTitle: String = "What kind of workspace is this?",
    val typeSubtitle: String = "We'll tailor your AI defaults based on the answer.",
    val typeContinue: String = "Continue",
    val typeLoadFailed: String = "Couldn't load workspace types. Tap to retry.",
    val detailsTitle: String = "Set up your workspace",
    val detailsSubtitle: String = "You can change this later from settings.",
    val nameLabel: String = "Workspace name",
    val nameHint: String = "e.g. Acme Research Lab",
    val emailLabel: String = "Contact email",
    val emailHint: String = "you@example.com",
    val mobileLabel: String = "Phone (optional)",
    val detailsContinue: String = "Create workspace",
    val errorNameRequired: String = "Workspace name is required.",
    val errorEmailInvalid: String = "Please enter a valid email address.",
    val errorCreateFailed: String = "Couldn't create the workspace. Try again.",
    val completeTitle: String = "Workspace ready!",
    val completeSubtitle: String = "Your AI workspace is configured.",
    val completeAction: String = "Open workspace",
    val back: String = "Back",
)
