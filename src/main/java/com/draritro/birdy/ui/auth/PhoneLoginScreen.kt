/*
 * Renders a phone-number login as one scrolling column whose lower half follows the step held in
 * PhoneLoginViewModel's UI state. The screen collects that state and draws a fixed icon, title and
 * subtitle. Below them it shows the phone form, the code form or a success line. Each form only
 * reads state and passes edits and taps to the view model through method references, so the view
 * model owns every transition. Error codes from either step go through one mapper to localized
 * messages, and when the step becomes LOGGED_IN an effect calls the caller's onLoginComplete.
 */
package com.draritro.birdy.ui.auth

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.draritro.birdy.R
import com.draritro.birdy.ui.common.ExternalLinks
import com.draritro.birdy.ui.common.PaperBackground
import com.draritro.birdy.ui.theme.BirdyColors
import com.draritro.birdy.ui.theme.BirdyType
import java.util.Locale

@Composable
fun PhoneLoginScreen(
  onLoginComplete: () -> Unit,
  model: PhoneLoginViewModel = viewModel(factory = PhoneLoginViewModel.Factory()),
) {
  // The delegated read recomposes the screen on each new state, and collectAsStateWithLifecycle
  // only collects while the lifecycle is at least STARTED.
  val state by model.uiState.collectAsStateWithLifecycle()
  // Keyed on step, the effect restarts only when the step changes, so onLoginComplete runs once on
  // entering LOGGED_IN rather than on every recomposition. It also runs on first composition if
  // the state is already LOGGED_IN.
  LaunchedEffect(state.step) {
    if (state.step == LoginStep.LOGGED_IN) onLoginComplete()
  }

  PaperBackground()
  // The inset and keyboard paddings come before verticalScroll so the scroll viewport stays clear
  // of the system bars and keyboard. The horizontal padding comes after it, so it insets the
  // scrolled content.
  Column(
    modifier = Modifier
      .fillMaxSize()
      .statusBarsPadding()
      .navigationBarsPadding()
      .imePadding()
      .verticalScroll(rememberScrollState())
      .padding(horizontal = 28.dp),
    horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    Spacer(Modifier.height(48.dp))
    Image(
      painter = painterResource(R.drawable.app_icon_preview_bulbul),
      contentDescription = null,
      modifier = Modifier
        .size(88.dp)
        .clip(RoundedCornerShape(20.dp))
        .testTag("login-brand-icon"),
    )
    Spacer(Modifier.height(20.dp))
    Text(
      text = stringResource(R.string.login_title),
      style = BirdyType.titleFont,
      color = BirdyColors.primaryText,
      textAlign = TextAlign.Center,
    )
    Spacer(Modifier.height(8.dp))
    Text(
      text = stringResource(R.string.login_subtitle),
      style = BirdyType.captionFont,
      color = BirdyColors.secondaryText,
      textAlign = TextAlign.Center,
    )
    Spacer(Modifier.height(24.dp))

    // The header above stays the same for every step. Only this block swaps, and LOGGED_IN shows a
    // success line while the effect above hands control back to the caller.
    when (state.step) {
      LoginStep.PHONE_ENTRY -> PhoneEntryContent(state = state, model = model)
      LoginStep.CODE_ENTRY -> CodeEntryContent(state = state, model = model)
      LoginStep.LOGGED_IN -> {
        Text(
          text = stringResource(R.string.login_success),
          style = BirdyType.bodyFont,
          color = BirdyColors.primaryText,
        )
      }
    }
    Spacer(Modifier.height(24.dp))
  }
}

@Composable
private fun PhoneEntryContent(
  state: PhoneLoginUiState,
  model: PhoneLoginViewModel,
) {
  // The context is read here because LocalContext.current can only be read in composable scope,
  // not inside the click lambdas that open the links.
  val context = LocalContext.current
  // This uses the JVM default locale, not the Compose configuration. Any "zh" language counts, so
  // both zh-CN and zh-TW give true and every other language gives false.
  val isChinese = Locale.getDefault().language == "zh"

  OutlinedTextField(
    value = state.phone,
    onValueChange = model::updatePhone,
    modifier = Modifier
      .fillMaxWidth()
      .testTag("login-phone-field"),
    label = { Text(stringResource(R.string.login_phone_label)) },
    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
    colors = loginTextFieldColors(),
    singleLine = true,
  )
  // The same errorCode field is shown in both steps, so whatever error the view model last set
  // appears under whichever field is visible.
  LoginErrorText(state.errorCode)

  Spacer(Modifier.height(10.dp))
  // Checkbox followed by a single-line row of consent text with two tappable links.
  // The inner Row is weight(1f) so it takes the width left beside the checkbox.
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .testTag("login-consent-row"),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Checkbox(
      checked = state.consentAccepted,
      onCheckedChange = model::updateConsentAccepted,
      modifier = Modifier.testTag("login-consent-checkbox"),
      colors = CheckboxDefaults.colors(checkedColor = BirdyColors.accent),
    )
    Row(
      modifier = Modifier.weight(1f),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // Each piece is limited to one line, so the four pieces stay on a single row inside the
      // weighted width. A translation that is too long is clipped rather than wrapped, because
      // overflow keeps its default.
      Text(
        text = stringResource(R.string.login_consent_prefix),
        style = BirdyType.captionFont.copy(fontSize = 11.sp),
        color = BirdyColors.secondaryText,
        maxLines = 1,
        modifier = Modifier.padding(end = 3.dp),
      )
      Text(
        text = stringResource(R.string.login_user_agreement),
        style = BirdyType.captionFont.copy(fontSize = 11.sp),
        color = BirdyColors.accent,
        maxLines = 1,
        modifier = Modifier.clickable { ExternalLinks.openTerms(context, isChinese) },
      )
      Text(
        text = stringResource(R.string.login_consent_and),
        style = BirdyType.captionFont.copy(fontSize = 11.sp),
        color = BirdyColors.secondaryText,
        maxLines = 1,
        modifier = Modifier.padding(horizontal = 3.dp),
      )
      Text(
        text = stringResource(R.string.login_privacy_policy),
        style = BirdyType.captionFont.copy(fontSize = 11.sp),
        color = BirdyColors.accent,
        maxLines = 1,
        modifier = Modifier.clickable { ExternalLinks.openPrivacyPolicy(context, isChinese) },
      )
    }
  }

  Spacer(Modifier.height(16.dp))
  // The button is enabled only when consent is ticked and no request is in flight. For example,
  // consent true with isLoading true gives a disabled button, which blocks duplicate code requests
  // while the label reads "sending".
  Button(
    onClick = model::requestCode,
    modifier = Modifier
      .fillMaxWidth()
      .testTag("login-send-code"),
    enabled = state.consentAccepted && !state.isLoading,
    colors = ButtonDefaults.buttonColors(containerColor = BirdyColors.accent),
  ) {
    Text(text = stringResource(if (state.isLoading) R.string.login_sending_code else R.string.login_send_code))
  }
}

@Composable
private fun CodeEntryContent(
  state: PhoneLoginUiState,
  model: PhoneLoginViewModel,
) {
  // normalizedPhone is nullable, so orEmpty keeps the format argument non-null if the view model
  // has not set it.
  Text(
    text = stringResource(R.string.login_code_sent, state.normalizedPhone.orEmpty()),
    modifier = Modifier
      .fillMaxWidth()
      .testTag("login-code-field"),
    style = BirdyType.captionFont,
    color = BirdyColors.secondaryText,
  )
  Spacer(Modifier.height(10.dp))
  // NumberPassword asks for a numeric keypad. No visualTransformation is set, so the typed digits
  // stay visible.
  OutlinedTextField(
    value = state.code,
    onValueChange = model::updateCode,
    modifier = Modifier
      .fillMaxWidth()
      .testTag("login-verify-code"),
    label = { Text(stringResource(R.string.login_code_label)) },
    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
    colors = loginTextFieldColors(),
    singleLine = true,
  )
  LoginErrorText(state.errorCode)
  Spacer(Modifier.height(16.dp))
  // Enablement depends only on isLoading, so verifyCode can be tapped with any code length,
  // including none.
  Button(
    onClick = model::verifyCode,
    modifier = Modifier.fillMaxWidth(),
    enabled = !state.isLoading,
    colors = ButtonDefaults.buttonColors(containerColor = BirdyColors.accent),
  ) {
    Text(text = stringResource(if (state.isLoading) R.string.login_verifying else R.string.login_verify_code))
  }
  // Resend calls the same requestCode as the phone step's send button, and is disabled on the same
  // loading flag.
  TextButton(
    onClick = model::requestCode,
    enabled = !state.isLoading,
  ) {
    Text(text = stringResource(R.string.login_resend_code))
  }
}

@Composable
private fun LoginErrorText(errorCode: String?) {
  // Returning early on null also skips the spacer, so no gap is left under the field when there is
  // no error.
  if (errorCode == null) return
  Spacer(Modifier.height(8.dp))
  // This maps the view model's string error codes to localized messages, and anything unlisted
  // falls back to the generic message. For example, "invalid_phone_code" shows
  // login_error_invalid_code, while an unknown code such as "server_busy" shows
  // login_error_generic.
  val messageId = when (errorCode) {
    "invalid_phone" -> R.string.login_error_invalid_phone
    "phone_code_rate_limited" -> R.string.login_error_code_rate_limited
    "invalid_phone_code" -> R.string.login_error_invalid_code
    "phone_challenge_expired" -> R.string.login_error_code_expired
    "phone_challenge_locked" -> R.string.login_error_code_locked
    "consent_required" -> R.string.login_error_consent_required
    else -> R.string.login_error_generic
  }
  Text(
    text = stringResource(messageId),
    modifier = Modifier.fillMaxWidth(),
    style = BirdyType.captionFont,
    color = BirdyColors.error,
  )
}

/**
 * Both text fields use these colours, so the phone and code steps look alike. An unfocused field
 * uses the secondary text colour at 30% alpha for its border, and the same card colour fills the
 * container whether or not it is focused.
 */
@Composable
private fun loginTextFieldColors(): TextFieldColors =
  OutlinedTextFieldDefaults.colors(
    focusedContainerColor = BirdyColors.cardBackground,
    unfocusedContainerColor = BirdyColors.cardBackground,
    focusedBorderColor = BirdyColors.accent,
    unfocusedBorderColor = BirdyColors.secondaryText.copy(alpha = 0.3f),
    cursorColor = BirdyColors.accent,
  )
