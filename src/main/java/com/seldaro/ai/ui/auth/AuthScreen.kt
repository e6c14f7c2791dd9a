package com.seldaro.ai.ui.auth

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp

import com.seldaro.ai.platform.Logger
import com.seldaro.ai.ui.branding.SeldaroLogoMark
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.components.PrimaryButton
import com.seldaro.ai.ui.components.ErrorBanner
import com.seldaro.ai.ui.theme.AiRadius
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.auth.features.otp.network.OtpNetwork
import com.seldaro.core.feature.auth.model.SeldaroUser
import com.seldaro.core.feature.otp.network.SendOtpEmailRequest
import com.seldaro.core.feature.otp.network.VerifyOtpEmailRequest
import com.seldaro.core.feature.otp.network.VerifyOtpResponse

import java.util.concurrent.CancellationException

import kotlin.text.Regex

import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.launch

/**
 * Log tag for sign-in step failures.
 */
private const val TAG = "AuthScreen"

/**
 * Finish a verified OTP sign-in: persist [SeldaroUser] plus the issued JWT/refresh
 * tokens via [storeSession], and produce the host [AuthSession].
 *
 * If `verify` completed (server returned `verified=true`) but no usable session
 * material ([SeldaroUser] + a non-blank `token`) is present, we must **not** treat
 * it as signed in.
 *
 * Soft failures (verified + usable session):
 *  - [storeSession] throws — surfaces [AuthUiStrings.errorSessionNotSaved] with
 *    [OtpVerifyOutcome.Failed].
 *  - [onAuthenticated] itself throws — log + continue; session was already durable.
 *
 * The *verify-failed* branch (no payload or no token) keeps the server-provided
 * message when non-blank, else [AuthUiStrings.errorInvalidOtp].
 *
 * **Cancellation:** A [CancellationException] is rethrown only when this coroutine is
 * already cancelled — never when a callback threw an unrelated [CancellationException]
 * while the verify coroutine is still running normally.
 *
 * [onStepFailed] is invoked when a soft failure is swallowed so the site can log.
 */
internal suspend fun completeOtpVerification(
  strings: AuthUiStrings,
  verify: suspend () -> VerifyOtpResponse,
  storeSession: (user: SeldaroUser, token: String, refreshToken: String, expiresAt: String?) -> Unit,
  onAuthenticated: (AuthSession) -> Unit,
  onStepFailed: (step: String, error: Throwable) -> Unit = { _, _ -> },
): OtpVerifyOutcome {
  val response =
    try {
      verify()
    } catch (t: Throwable) {
      rethrowIfCallerCancelled(t)
      onStepFailed("verify", t)
      null
    }
  val payload = response?.payload
  val token = response?.token
  // A throwing verify (null response), verified=false, a missing payload, or a null or empty token
  // all end as Failed. A server message is shown only when it is non-blank, so a thrown verify
  // always shows errorInvalidOtp.
  if (response == null || !response.verified || payload == null || token.isNullOrEmpty()) {
    return OtpVerifyOutcome.Failed(response?.message?.takeIf { it.isNotBlank() } ?: strings.errorInvalidOtp)
  }
  // A missing refresh token still signs in, carried as an empty string.
  val refreshToken = response.refreshToken.orEmpty()
  try {
    // A null expiresAt reaches storeSession as an empty string, never null.
    storeSession(payload, token, refreshToken, response.expiresAt.orEmpty())
  } catch (t: Throwable) {
    rethrowIfCallerCancelled(t)
    onStepFailed("storeSession", t)
    // Returning here means onAuthenticated never runs, so the host only sees a session that
    // storeSession accepted.
    return OtpVerifyOutcome.Failed(strings.errorSessionNotSaved)
  }
  // Session is already durable — treat the host callback as best-effort.
  val session = AuthSession(userId = payload.id, accessToken = token, refreshToken = refreshToken)
  try {
    // This runs only after storeSession succeeded. If it throws, the result is still SignedIn.
    onAuthenticated(session)
  } catch (t: Throwable) {
    rethrowIfCallerCancelled(t)
    onStepFailed("onAuthenticated", t)
  }
  return OtpVerifyOutcome.SignedIn(session)
}

/** Rethrow only if the *caller* cancelled this coroutine (vs. a callback throwing a cancellation). */
private suspend fun rethrowIfCallerCancelled(t: Throwable) {
  // Cancellation is rethrown only when this coroutine is no longer active. A CancellationException
  // thrown by a callback while the coroutine is still running is handled like any other failure
  // and reported through onStepFailed.
  if (t is CancellationException && !currentCoroutineContext().isActive) throw t
}

/**
 * The drop-in authentication composable.
 *
 * It covers the full flow — enter the account email, receive + enter the OTP — and
 * supplies its own card chrome over the canvas. Once OTP verification succeeds the
 * user + JWT are persisted via [AuthHandler.storeSession] and [onAuthenticated] fires.
 *
 * @param config Tokens + copy.
 * @param onAuthenticated Called with the verified [AuthSession] (user + issued JWT).
 * @param onError Called whenever the screen surfaces a validation / network error.
 */
@Composable
fun AuthScreen(
  config: AuthUiConfig,
  onAuthenticated: (AuthSession) -> Unit,
  onError: (String) -> Unit = {},
) {
  val strings = config.strings
  // These use remember, not rememberSaveable, so the step, the inputs and the cooldown reset when
  // the activity is recreated.
  var step by remember { mutableStateOf(AuthStep.EnterEmail) }
  var email by remember { mutableStateOf("") }
  var otp by remember { mutableStateOf("") }
  var isWorking by remember { mutableStateOf(false) }
  var error by remember { mutableStateOf<String?>(null) }
  var resendIn by remember { mutableStateOf(0) }
  val scope = rememberCoroutineScope()

  // Every surfaced error is shown in the banner and also reported to the host.
  fun fail(message: String) {
    error = message
    onError(message)
  }

  fun sendCode(target: String) {
    // isWorking is set before launching, so a second tap or Done arriving before the request
    // finishes is dropped.
    if (isWorking) return
    isWorking = true
    error = null
    scope.launch {
      // Contain transport failures and surface a friendly error instead.
      val response =
        runCatching {
          // The outer runCatching catches a throwing call and the inner getOrNull catches a failed
          // Result. Both end as a null response and show errorSendFailed.
          OtpNetwork.shared().sendEmailOtpAsync(SendOtpEmailRequest(email = target, purpose = "LOGIN")).getOrNull()
        }.getOrNull()
      isWorking = false
      // Only the exact status "SUCCESS" advances. Setting resendIn starts the cooldown ticker
      // below, and a resend from the OTP step restarts it and stays on EnterOtp.
      if (response?.status == "SUCCESS") {
        resendIn = config.resendCooldownSeconds
        step = AuthStep.EnterOtp
      } else {
        fail(response?.message?.takeIf { it.isNotBlank() } ?: strings.errorSendFailed)
      }
    }
  }

  fun verify() {
    if (isWorking) return
    isWorking = true
    error = null
    scope.launch {
      // Same contain-and-report pattern as sendCode: verify handles its own
      // soft failures; the shared core logs. [fail] fires only for the
      // *surfaced* outcome — never double-fired for an already-logged soft step.
      val outcome =
        try {
          // email is trimmed again here, so the userId matches the trimmed target the code was
          // sent to.
          completeOtpVerification(
            strings = strings,
            verify = {
              OtpNetwork.shared().verifyEmailOtpAsync(
                VerifyOtpEmailRequest(email = email.trim(), otp = otp),
              ).getOrThrow()
            },
            storeSession = { user, jwt, refresh, expiresAt ->
              AuthHandler.shared().storeSession(user, jwt, refresh, expiresAt.orEmpty())
            },
            onAuthenticated = onAuthenticated,
            onStepFailed = { step, t ->
              Logger.e(TAG, "Sign-in step '$step' failed: ${t::class.simpleName}", t)
            },
          )
        } finally {
          // Always clear the spinner, including unexpected throws.
          isWorking = false
        }
      // Only a Failed outcome is surfaced. SignedIn already reached the host inside
      // completeOtpVerification.
      if (outcome is OtpVerifyOutcome.Failed) fail(outcome.message)
    }
  }

  // Back is offered only on the OTP step. It clears the code and the error but keeps the email, so
  // the field is prefilled.
  val showBack = step == AuthStep.EnterOtp
  AuthScaffold(
    config = config,
    showBack = showBack,
    onBack = {
      otp = ""
      error = null
      step = AuthStep.EnterEmail
    },
  ) {
    AnimatedContent(targetState = step, transitionSpec = { fadeIn() togetherWith fadeOut() }, label = "auth-step") { current ->
      when (current) {
        AuthStep.EnterEmail -> {
          Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(strings.title, color = AiTheme.colors.textPrimary, style = AiTheme.type.title, textAlign = TextAlign.Center)
            config.tagline?.let { tagline ->
              Spacer(Modifier.height(6.dp))
              Text(tagline, color = AiTheme.colors.textSecondary, style = AiTheme.type.body, textAlign = TextAlign.Center)
            }
            Spacer(Modifier.height(AiSpacing.xl))
            val focus = remember { FocusRequester() }
            // This runs each time the email step's content enters composition, including after
            // coming back from the OTP step.
            LaunchedEffect(Unit) { focus.requestFocus() }
            OutlinedTextField(
              value = email,
              onValueChange = {
                email = it
                error = null
              },
              modifier = Modifier.fillMaxWidth().focusRequester(focus).testTag("ai.auth.email.field"),
              enabled = !isWorking,
              label = { Text(strings.emailLabel) },
              placeholder = { Text(strings.emailPlaceholder) },
              singleLine = true,
              keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
              keyboardActions = KeyboardActions(onDone = { submitEmail(email, ::fail, strings, ::sendCode) }),
              shape = RoundedCornerShape(AiRadius.md),
            )
            Spacer(Modifier.height(AiSpacing.xl))
            PrimaryActionButton(
              label = strings.sendCode,
              loading = isWorking,
              enabled = !isWorking,
              onClick = { submitEmail(email, ::fail, strings, ::sendCode) },
              modifier = Modifier.testTag("ai.auth.email.submit"),
            )
            Spacer(Modifier.height(AiSpacing.md))
            TermsFooter(config)
            error?.let { ErrorBannerRow(it) { error = null } }
          }
        }
        AuthStep.EnterOtp -> {
          Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(strings.otpTitle, color = AiTheme.colors.textPrimary, style = AiTheme.type.title, textAlign = TextAlign.Center)
            Spacer(Modifier.height(6.dp))
            // This is a literal "%s" replace, not String.format, so other % signs in the template
            // stay as they are.
            val subtitle = strings.otpSubtitleTemplate.replace("%s", maskEmail(email.trim()))
            Text(subtitle, color = AiTheme.colors.textSecondary, style = AiTheme.type.body, textAlign = TextAlign.Center)
            Spacer(Modifier.height(AiSpacing.xl))
            OtpBoxes(value = otp, length = config.otpLength, enabled = !isWorking) { code ->
              otp = code
              error = null
              // Typing the last digit submits on its own. The isWorking guard in verify stops this
              // from running twice alongside the button. After a failure the digits stay, so
              // changing one resubmits.
              if (code.length == config.otpLength) verify()
            }
            Spacer(Modifier.height(AiSpacing.xl))
            PrimaryActionButton(
              label = strings.verify,
              loading = isWorking,
              enabled = !isWorking && otp.length == config.otpLength,
              onClick = ::verify,
              modifier = Modifier.testTag("ai.auth.otp.submit"),
            )
            Spacer(Modifier.height(AiSpacing.sm))
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top) {
              if (resendIn > 0) {
                // This is a literal "%d" replace with the remaining seconds.
                Text(strings.resendIn.replace("%d", resendIn.toString()), color = AiTheme.colors.textSecondary, style = AiTheme.type.caption)
              } else {
                Text(
                  text = strings.resend,
                  color = AiTheme.colors.accent,
                  style = AiTheme.type.caption,
                  fontWeight = FontWeight.SemiBold,
                  modifier =
                    Modifier
                      .minimumInteractiveComponentSize()
                      .semantics { role = Role.Button }
                      .clip(RoundedCornerShape(AiRadius.sm))
                      .clickable(enabled = !isWorking, onClick = {
                        sendCode(email.trim())
                      })
                      .padding(horizontal = 6.dp, vertical = AiSpacing.xs),
                )
              }
            }
            error?.let { ErrorBannerRow(it) { error = null } }
          }
        }
      }
    }
  }

  // Clear stale OTP digits whenever the user returns to the email step so codes
  // never leak across steps.
  LaunchedEffect(step) {
    // The onBack handler already clears otp. This also covers any other path back to EnterEmail.
    if (step == AuthStep.EnterEmail) otp = ""
  }

  // Cooldown ticker for the resend countdown.
  LaunchedEffect(resendIn) {
    // Each decrement changes the key and restarts this effect, so a cooldown of 30 ticks down to 0
    // in about 30 seconds. A new resendIn set by a resend cancels the pending delay.
    if (resendIn > 0) {
      delay(1000)
      resendIn -= 1
    }
  }
}

// ── Chrome: canvas + a single-card layout directly over it ───────────────────

@Composable
private fun AuthScaffold(
  config: AuthUiConfig,
  showBack: Boolean,
  onBack: () -> Unit,
  content: @Composable () -> Unit,
) {
  Box(
    modifier = Modifier.fillMaxSize().background(AiTheme.colors.canvas).imePadding(),
    contentAlignment = Alignment.Center,
  ) {
    // Width is 92% of the screen, capped at 440dp. Scrolling keeps the card reachable when
    // imePadding shrinks the space.
    PanelCard(
      modifier =
        Modifier
          .widthIn(max = 440.dp)
          .fillMaxWidth(0.92f)
          .verticalScroll(rememberScrollState()),
      contentPadding = PaddingValues(28.dp),
    ) {
      Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        // The header has a fixed height, so the logo and content don't shift when the back button
        // appears.
        Box(modifier = Modifier.fillMaxWidth().height(40.dp), contentAlignment = Alignment.TopStart) {
          if (showBack) {
            IconButton(onClick = onBack, modifier = Modifier.align(Alignment.CenterStart)) {
              Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = config.strings.editEmailCd)
            }
          }
          // Branded logo, centred in the header row.
          Box(modifier = Modifier.align(Alignment.Center)) {
            SeldaroLogoMark(size = 36.dp)
          }
        }
        Spacer(Modifier.height(20.dp))
        content()
      }
    }
  }
}

// ── Step composables ─────────────────────────────────────────────────────────

@Composable
private fun PrimaryActionButton(
  label: String,
  loading: Boolean,
  enabled: Boolean,
  onClick: () -> Unit,
  modifier: Modifier = Modifier,
) {
  PrimaryButton(
    text = label,
    onClick = onClick,
    enabled = enabled,
    loading = loading,
    modifier = modifier.fillMaxWidth(),
  )
}

@Composable
private fun ErrorBannerRow(message: String, onDismiss: () -> Unit) {
  Spacer(Modifier.height(AiSpacing.md))
  ErrorBanner(message = message, modifier = Modifier.fillMaxWidth(), onDismiss = onDismiss)
}

@Composable
private fun TermsFooter(config: AuthUiConfig) {
  val context = LocalUriHandler.current
  val strings = config.strings
  val accent = AiTheme.colors.accent
  val text = buildAnnotatedString {
    append(strings.termsPrefix)
    withStyle(SpanStyle(color = accent, fontWeight = FontWeight.Medium)) { append(strings.terms) }
    append(strings.and)
    withStyle(SpanStyle(color = accent, fontWeight = FontWeight.Medium)) { append(strings.privacy) }
    append(".")
  }
  Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top) {
    Text(
      text = text,
      style = AiTheme.type.caption.copy(textAlign = TextAlign.Center),
      color = AiTheme.colors.textSecondary,
      modifier = Modifier.wrapContentWidth().clickable { runCatching { context.openUri(config.termsUrl) } },
    )
  }
}

// ── OTP boxes ────────────────────────────────────────────────────────────────

@Composable
private fun OtpBoxes(
  value: String,
  length: Int,
  enabled: Boolean,
  onValueChange: (String) -> Unit,
) {
  val focus = remember { FocusRequester() }
  // A focus request that throws is ignored, leaving the field unfocused.
  LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
  Box(contentAlignment = Alignment.TopStart) {
    // The real field is invisible; it captures taps + focus + the numeric soft
    // keyboard, and the visible boxes below render its state.
    BasicTextField(
      value = value,
      onValueChange = { onValueChange(it.filter(Char::isDigit).take(length)) },
      enabled = enabled,
      singleLine = true,
      keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
      textStyle = LocalTextStyle.current.copy(color = Color.Transparent),
      cursorBrush = SolidColor(Color.Transparent),
      modifier = Modifier.fillMaxWidth().focusRequester(focus).testTag("ai.auth.otp.field"),
      decorationBox = { _ ->
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm, Alignment.CenterHorizontally)) {
          for (i in 0 until length) {
            val char = value.getOrNull(i)?.toString().orEmpty()
            // The highlighted cell is the next empty one. When every box is filled, no cell is
            // highlighted.
            OtpCell(value = char, focused = i == value.length, modifier = Modifier.weight(1f))
          }
        }
      },
    )
  }
}

@Composable
private fun OtpCell(value: String, focused: Boolean, modifier: Modifier = Modifier) {
  val colors = AiTheme.colors
  val shape = RoundedCornerShape(AiRadius.md)
  val borderColor = if (focused) colors.borderFocus else colors.border
  val borderWidth = if (focused) 2.dp else AiRadius.hairline
  Surface(
    modifier = modifier.height(52.dp).border(borderWidth, borderColor, shape),
    shape = shape,
    color = colors.panelAlt,
  ) {
    Box(contentAlignment = Alignment.Center) {
      Text(text = value, style = AiTheme.type.display, color = colors.textPrimary)
    }
  }
}

/**
 * Validate [email] and hand off the *trimmed* form to [send] (the network target),
 * surfacing [AuthUiStrings.errorInvalidEmail] when it doesn't look like an email.
 */
private fun submitEmail(
  email: String,
  fail: (String) -> Unit,
  strings: AuthUiStrings,
  send: (String) -> Unit,
) {
  val target = email.trim()
  if (!isLikelyEmail(target)) {
    fail(strings.errorInvalidEmail)
    return
  }
  send(target)
}

private val EMAIL_PATTERN = Regex("^[A-Za-z0-9._%+\\-]+@[A-Za-z0-9.\\-]+\\.[A-Za-z]{2,}$")

// Basic shape check for an email address.
private fun isLikelyEmail(email: String): Boolean {
  return EMAIL_PATTERN.matches(email.trim())
}

// Hide the local part of the email in the OTP subtitle (`m***@example.com`).
private fun maskEmail(email: String): String {
  val at = email.indexOf('@')
  if (at <= 1) return email
  val local = email.substring(0, at)
  // The domain keeps its leading '@'.
  val domain = email.substring(at)
  return "${local.first()}***$domain"
}
