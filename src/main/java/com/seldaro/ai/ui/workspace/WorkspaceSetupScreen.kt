/*
 * Runs a three-step workspace setup: the user picks a business type, enters contact details, then
 * confirms the created business. WorkspaceSetupScreen builds one WorkspaceFlowController for each
 * config. Every pane reads that controller's state (step, types, selection, errors, submitting
 * flag) and calls its actions. The controller's step therefore decides which pane AnimatedContent
 * shows. WorkspaceScaffold frames every step in a centred card with the logo and an optional back
 * button, and the detail fields stay in local Compose state until they are passed as arguments to
 * submitDetails.
 */
package com.seldaro.ai.ui.workspace

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Business
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Language
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.seldaro.ai.ui.branding.SeldaroLogoMark
import com.seldaro.ai.ui.components.GhostButton
import com.seldaro.ai.ui.components.LoadingState
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.theme.AiRadius
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.business.feature.business.viewModel.BusinessViewModel
import com.seldaro.core.feature.business.business.model.Business
import com.seldaro.core.feature.businessType.model.BusinessType

/**
 * Choices offered by DialCodePicker, in menu order. The code is shown in the field and sent on
 * with its country code when picked; the label appears only in the menu.
 */
private val DIAL_OPTIONS = listOf(
    DialOption("+91", "in", "India"),
    DialOption("+1", "us", "United States"),
    DialOption("+44", "gb", "United Kingdom"),
    DialOption("+971", "ae", "UAE"),
    DialOption("+65", "sg", "Singapore"),
    DialOption("+61", "au", "Australia"),
    DialOption("+49", "de", "Germany"),
    DialOption("+33", "fr", "France"),
    DialOption("+81", "jp", "Japan"),
    DialOption("+86", "cn", "China")
)


/**
 * Offers back on Details always, on TypePick only when onCancel is given, and never on Complete.
 * The sign-out button disappears once the flow reaches Complete. onComplete and onError are
 * captured when the controller is built, so new lambdas passed without a config change are not
 * used.
 */
@Composable
fun WorkspaceSetupScreen(
    config: WorkspaceUiConfig,
    onComplete: (Business) -> Unit,
    onError: (String) -> Unit = {},
    onCancel: (() -> Unit)? = null,
    onSignOut: (() -> Unit)? = null
) {
    // Remembered without a key, so every controller built for a later config gets this same view
    // model.
    val model = remember { BusinessViewModel() }
    val scope = rememberCoroutineScope()
    // Keyed on config. A new config builds a fresh controller, and the LaunchedEffect below runs
    // loadTypes again for it.
    val controller = remember(config) {
        WorkspaceFlowController(
            scope = scope,
            businessVm = model,
            config = config,
            onCompleteCb = onComplete,
            onErrorCb = onError
        )
    }

    // Disposes each controller when a new config replaces it or the screen leaves composition.
    DisposableEffect(controller) {
        onDispose { controller.dispose() }
    }

    // Keyed on the controller, so this runs once for each controller, not on every
    // recomposition.
    LaunchedEffect(controller) {
        controller.loadTypes()
    }

    val canBack = controller.step is Step.Details ||
        (onCancel != null && controller.step is Step.TypePick)

    WorkspaceScaffold(
        showBack = canBack,
        backLabel = config.strings.back,
        onBack = {
            if (controller.step is Step.Details) {
                controller.back()
            } else {
                onCancel?.invoke()
            }
        }
    ) {
        // Cross-fades whenever controller.step changes. The step object itself is passed down, so
        // Details and Complete panes work from that exact instance.
        AnimatedContent(
            targetState = controller.step,
            transitionSpec = { fadeIn() togetherWith fadeOut() },
            label = "workspace-step"
        ) { current ->
            when (current) {
                is Step.TypePick -> TypePickPane(config, controller)
                is Step.Details -> DetailsPane(config, controller, current)
                is Step.Complete -> CompletePane(config, controller, current)
            }
        }

        if (onSignOut != null) {
            if (controller.step !is Step.Complete) {
                Spacer(Modifier.height(AiSpacing.xl))
                // This label is fixed text, not taken from config.strings like the other labels.
                GhostButton(text = "Sign out", onClick = onSignOut)
            }
        }
    }
}

internal fun isValidEmail(email: String): Boolean {
    val pattern = Regex("^[A-Za-z0-9._%+\\-]+@[A-Za-z0-9.\\-]+\\.[A-Za-z]{2,}$")
    return pattern.matches(email.trim())
}

/**
 * Shared frame for every step. The column scrolls and pads for the keyboard and system bars, so
 * the card stays reachable when the IME opens, and it centres the card vertically when it fits.
 */
@Composable
private fun WorkspaceScaffold(
    showBack: Boolean,
    backLabel: String,
    onBack: () -> Unit,
    content: @Composable () -> Unit
) {
    Box(modifier = Modifier.fillMaxSize().background(AiTheme.colors.canvas)) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .imePadding()
                .safeDrawingPadding()
                .padding(vertical = AiSpacing.lg),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // widthIn comes first, so the 94% applies to the capped width. On an 800dp-wide area
            // the card is 0.94 × 520 ≈ 489dp; on a 400dp area it is 376dp.
            PanelCard(
                modifier = Modifier
                    .widthIn(max = 520.dp)
                    .fillMaxWidth(0.94f),
                contentPadding = PaddingValues(28.dp)
            ) {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Fixed 40dp header with the back button at the start and the logo centred, so
                    // the logo stays in place whether or not the back button shows.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(40.dp)
                    ) {
                        if (showBack) {
                            IconButton(
                                onClick = onBack,
                                modifier = Modifier.align(Alignment.CenterStart)
                            ) {
                                Icon(
                                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                                    contentDescription = backLabel
                                )
                            }
                        }
                        Box(
                            modifier = Modifier.align(Alignment.Center)
                        ) {
                            SeldaroLogoMark(size = 36.dp)
                        }
                    }

                    Spacer(Modifier.height(20.dp))
                    content()
                }
            }
        }
    }
}

/**
 * Step one: a two-column grid of business types, with Continue enabled only once a type is
 * selected.
 */
@Composable
private fun TypePickPane(
    config: WorkspaceUiConfig,
    controller: WorkspaceFlowController
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        PaneTitle(config.strings.typeTitle, config.strings.typeSubtitle)
        Spacer(Modifier.height(AiSpacing.xl))

        // The spinner replaces the grid only while loading with no types yet, so a reload over an
        // existing list keeps the cards visible. Any error takes precedence over types already
        // loaded.
        if (controller.typesLoading && controller.types.isEmpty()) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(220.dp),
                contentAlignment = Alignment.Center
            ) {
                LoadingState()
            }
        } else if (controller.typesError != null) {
            // Retry calls loadTypes again on the same controller.
            com.seldaro.ai.ui.components.ErrorBanner(
                message = controller.typesError!!,
                modifier = Modifier.fillMaxWidth(),
                onRetry = controller::loadTypes
            )
        } else {
            // chunked(2) builds rows of two; five types give rows of 2, 2 and 1.
            controller.types.chunked(2).forEach { row ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(AiSpacing.md),
                    verticalAlignment = Alignment.Top
                ) {
                    row.forEach { type ->
                        val selected = controller.selectedType?.id == type.id
                        TypeCard(
                            type = type,
                            selected = selected,
                            onClick = { controller.selectType(type) },
                            modifier = Modifier.weight(1f)
                        )
                    }

                    // A lone last card gets a weighted spacer beside it, so it keeps half the row
                    // instead of stretching to full width.
                    if (row.size == 1) {
                        Spacer(modifier = Modifier.weight(1f))
                    }
                }

                Spacer(Modifier.height(AiSpacing.md))
            }
        }

        Spacer(Modifier.height(20.dp))
        // loading stays false here. continueFromType can only be triggered once selectedType is
        // set, because the button stays disabled until then.
        PrimaryActionButton(
            label = config.strings.typeContinue,
            loading = false,
            enabled = controller.selectedType != null,
            onClick = controller::continueFromType
        )
    }
}

/**
 * Tappable card for one type. Selection shows only as a 2dp focus-coloured border with AiRadius.md
 * corners.
 */
@Composable
private fun TypeCard(
    type: BusinessType,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val colors = AiTheme.colors

    PanelCard(
        modifier = modifier
            .heightIn(min = 96.dp)
            .then(
                if (selected) Modifier.border(2.dp, colors.borderFocus, RoundedCornerShape(AiRadius.md))
                else Modifier
            ),
        onClick = onClick,
        contentPadding = PaddingValues(14.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                imageVector = Icons.Filled.Business,
                contentDescription = null,
                tint = colors.accent,
                modifier = Modifier.size(28.dp)
            )
            Spacer(Modifier.width(AiSpacing.md))
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = type.name.ifEmpty { "Workspace" },
                    color = colors.textPrimary,
                    style = AiTheme.type.bodyStrong
                )
                // The description line is left out when empty, so cards can differ in height;
                // heightIn keeps each one at least 96dp.
                if (type.description.isNotEmpty()) {
                    Text(
                        text = type.description,
                        color = colors.textSecondary,
                        style = AiTheme.type.caption
                    )
                }
            }
        }
    }
}

/**
 * Step two: collects name, email, dial code and mobile. The button and the keyboard Done action
 * both send them to submitDetails.
 */
@Composable
private fun DetailsPane(
    config: WorkspaceUiConfig,
    controller: WorkspaceFlowController,
    step: Step.Details
) {
    // All field state is keyed on the step object, so a new Step.Details instance starts with
    // blank fields and the config's initial dial and country codes.
    var name by remember(step) { mutableStateOf("") }
    var email by remember(step) { mutableStateOf("") }
    var mobile by remember(step) { mutableStateOf("") }
    var dialCode by remember(step) { mutableStateOf(config.initialDialCode) }
    var countryCode by remember(step) { mutableStateOf(config.initialCountryCode) }

    // Prefill empty fields from the signed-in user, if any.
    LaunchedEffect(step) {
        // runCatching turns any exception from the auth lookup into a null user, which leaves the
        // fields untouched. Only blank fields are filled, so anything typed before the lookup
        // returns is kept.
        val user = runCatching { AuthHandler.shared().getLoggedInUser() }.getOrNull()
        if (name.isBlank()) {
            val fetchedName = user?.name.orEmpty()
            if (fetchedName.isNotBlank()) name = fetchedName
        }
        if (email.isBlank()) {
            val fetchedEmail = user?.email.orEmpty()
            if (fetchedEmail.isNotBlank()) email = fetchedEmail
        }
        if (mobile.isBlank()) {
            val fetchedMobile = user?.mobile.orEmpty()
            if (fetchedMobile.isNotBlank()) mobile = fetchedMobile
        }
    }

    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        PaneTitle(config.strings.detailsTitle, config.strings.detailsSubtitle)
        Spacer(Modifier.height(20.dp))

        OutlinedTextField(
            value = name,
            onValueChange = { name = it.take(80) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(config.strings.nameLabel) },
            placeholder = { Text(config.strings.nameHint) },
            singleLine = true
        )

        Spacer(Modifier.height(AiSpacing.md))
        OutlinedTextField(
            value = email,
            onValueChange = { email = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(config.strings.emailLabel) },
            placeholder = { Text(config.strings.emailHint) },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            singleLine = true
        )

        Spacer(Modifier.height(AiSpacing.md))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // A pick updates both the dial code and the country code, but the field shows only the
            // dial code.
            DialCodePicker(
                value = dialCode,
                onPick = { code, cc ->
                    dialCode = code
                    countryCode = cc
                },
                modifier = Modifier.width(110.dp)
            )

            OutlinedTextField(
                value = mobile,
                onValueChange = { input -> mobile = input.filter(Char::isDigit).take(15) },
                modifier = Modifier.weight(1f),
                label = { Text(config.strings.mobileLabel) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                keyboardActions = KeyboardActions(
                    onDone = { controller.submitDetails(name, email, mobile, dialCode, countryCode) }
                ),
                singleLine = true
            )
        }

        Spacer(Modifier.height(20.dp))

        PrimaryActionButton(
            label = config.strings.detailsContinue,
            loading = controller.isSubmitting,
            enabled = name.trim().isNotEmpty() && email.contains('@'),
            onClick = { controller.submitDetails(name, email, mobile, dialCode, countryCode) }
        )

        ErrorBanner(controller)
    }
}

/**
 * Step three: confirms success and shows the business name when it is not blank. The one action
 * hands off to controller.finish.
 */
@Composable
private fun CompletePane(
    config: WorkspaceUiConfig,
    controller: WorkspaceFlowController,
    step: Step.Complete
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // RoundedCornerShape(50) means 50 percent corners, which turns the 72dp surface into a
        // circle behind the check icon.
        Surface(
            modifier = Modifier.size(72.dp),
            shape = RoundedCornerShape(50),
            color = AiTheme.colors.success.bg
        ) {
            Icon(
                imageVector = Icons.Filled.CheckCircle,
                contentDescription = null
            )
        }

        Spacer(Modifier.height(20.dp))
        PaneTitle(config.strings.completeTitle, config.strings.completeSubtitle)

        Spacer(Modifier.height(AiSpacing.sm))
        if (step.business.name.isNotBlank()) {
            Text(
                text = step.business.name,
                color = AiTheme.colors.accent,
                style = AiTheme.type.heading
            )
        }

        Spacer(Modifier.height(AiSpacing.xl))
        PrimaryActionButton(
            label = config.strings.completeAction,
            loading = false,
            enabled = true,
            onClick = controller::finish
        )
    }
}

/**
 * Centred title and subtitle pair used at the top of the panes.
 */
@Composable
private fun PaneTitle(title: String, subtitle: String) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            text = title,
            color = AiTheme.colors.textPrimary,
            style = AiTheme.type.title,
            textAlign = androidx.compose.ui.text.style.TextAlign.Center
        )
        Spacer(Modifier.height(6.dp))
        Text(
            text = subtitle,
            color = AiTheme.colors.textSecondary,
            style = AiTheme.type.body,
            textAlign = androidx.compose.ui.text.style.TextAlign.Center
        )
    }
}

/**
 * Full-width wrapper, so every step's main action has the same size and the same loading and
 * enabled handling.
 */
@Composable
private fun PrimaryActionButton(
    label: String,
    loading: Boolean,
    enabled: Boolean,
    onClick: () -> Unit
) {
    com.seldaro.ai.ui.components.PrimaryButton(
        text = label,
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
        loading = loading,
    )
}

/**
 * Draws nothing, not even its spacer, when the controller has no form error.
 */
@Composable
private fun ErrorBanner(controller: WorkspaceFlowController) {
    val formError = controller.formError ?: return
    Spacer(Modifier.height(AiSpacing.md))
    com.seldaro.ai.ui.components.ErrorBanner(
        message = formError,
        modifier = Modifier.fillMaxWidth()
    )
}

/**
 * Read-only field that opens a menu of DIAL_OPTIONS. Picking an entry reports its code and country
 * code to the caller, closes the menu and clears focus from whichever field held it.
 */
@Composable
private fun DialCodePicker(
    value: String,
    onPick: (code: String, countryCode: String) -> Unit,
    modifier: Modifier = Modifier
) {
    var open by remember { mutableStateOf(false) }
    val focusManager = LocalFocusManager.current

    Box(modifier = modifier) {
        OutlinedTextField(
            value = value,
            onValueChange = {},
            modifier = Modifier
                .fillMaxWidth()
                .clickable { open = true }
                .semantics {
                    // Announces the current value for accessibility, because the field's label is
                    // only an icon.
                    contentDescription = "Country dial code, currently $value, tap to change"
                },
            readOnly = true,
            label = { Icon(imageVector = Icons.Filled.Language, contentDescription = null) },
            singleLine = true
        )

        // Transparent overlay the size of the field, drawn above it, so a tap anywhere on the
        // field opens the menu.
        Box(
            modifier = Modifier
                .matchParentSize()
                .clickable { open = true }
        )

        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            DIAL_OPTIONS.forEach { option ->
                DropdownMenuItem(
                    text = { Text(option.code + "  " + option.label) },
                    onClick = {
                        onPick(option.code, option.countryCode)
                        open = false
                        focusManager.clearFocus()
                    }
                )
            }
        }
    }
}
