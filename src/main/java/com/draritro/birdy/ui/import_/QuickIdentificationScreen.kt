/*
 * Runs a photo through quick bird identification and renders each outcome as a Compose screen. A
 * photo comes from the system picker or from a supplied onPickPhoto callback and is handed to the
 * view model, whose state flow drives a single when-branch: a spinner while waiting or
 * identifying, a suggestion card with prefilled observation details, or a message card for no
 * species, quota limits and failures. Both the suggestion and the message branches end in a save
 * button that asks the model to save and forwards the resulting id to onSaveComplete. The
 * top-level helpers at the end map view-model state and identification errors onto the decisions
 * this screen makes, and are internal so they can be exercised without composing the UI.
 */
package com.draritro.birdy.ui.import_

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.draritro.birdy.R
import com.draritro.birdy.service.identification.IdentificationError
import com.draritro.birdy.service.identification.RecognitionMode
import com.draritro.birdy.service.identification.RecognitionUsage
import com.draritro.birdy.ui.common.BirdyMediaImage
import com.draritro.birdy.ui.common.PaperBackground
import com.draritro.birdy.ui.theme.BirdyColors
import com.draritro.birdy.ui.theme.BirdyType
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Entry composable for the screen, driven entirely by the flows of the view model. Optional
 * parameters override what the model would supply: usage replaces the model's advancedUsage,
 * paidFeaturesVisible decides whether membership upsells appear, and onPickPhoto replaces the
 * system picker. autoLaunchPicker controls whether the picker opens by itself on first entry.
 */
@Composable
fun QuickIdentificationScreen(
    onNavigateUp: () -> Unit,
    onSaveComplete: (Long) -> Unit,
    onOpenBirdGuide: (String) -> Unit = {},
    onOpenMembership: () -> Unit = {},
    autoLaunchPicker: Boolean = true,
    model: QuickIdentificationViewModel = viewModel(factory = QuickIdentificationViewModel.Factory()),
    onPickPhoto: (() -> Unit)? = null,
    paidFeaturesVisible: Boolean? = null,
    usage: RecognitionUsage? = null,
) {
    // Each flow is collected with lifecycle awareness, so a new emission recomposes the screen
    // only while it is at least started.
    val state by model.state.collectAsStateWithLifecycle()
    val selectedAssetIdentifier by model.selectedAssetIdentifier.collectAsStateWithLifecycle()
    val capturedAt by model.capturedAt.collectAsStateWithLifecycle()
    val locationName by model.locationName.collectAsStateWithLifecycle()
    val modelUsage by model.advancedUsage.collectAsStateWithLifecycle()
    // A null value is treated as hidden, so the membership link and paid wording stay off unless
    // the caller opts in.
    val showMembership = paidFeaturesVisible ?: false
    // An explicitly passed usage always wins over the model's own advancedUsage flow.
    val currentUsage = usage ?: modelUsage
    // Only a strictly positive remaining count enables advanced recognition; for example,
    // remaining 0 with limit 3 leaves the button visible but disabled, and a negative value is
    // disabled too.
    val canIdentifyAdvanced = currentUsage.remaining > 0
    // The scope belongs to this composition, so a save launched from it is cancelled if the screen
    // leaves composition mid-save.
    val scope = rememberCoroutineScope()
    // The system picker is registered only when no onPickPhoto is supplied. A null uri means the
    // user cancelled: when nothing has been picked yet there is nothing to show, so the screen is
    // left rather than kept on its spinner; otherwise the outcome already shown stays.
    val imagePicker = if (onPickPhoto == null) rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent(),
    ) { uri ->
        if (uri != null) model.identify(uri) else if (model.state.value == QuickIdentificationState.WaitingForPhoto) onNavigateUp()
    } else null
    val requestPhoto = remember<() -> Unit>(onPickPhoto, imagePicker) {
        {
            if (onPickPhoto != null) onPickPhoto() else imagePicker?.launch("image/*")
        }
    }
    // Saved through rememberSaveable so the flag survives configuration changes and state
    // restoration, which keeps the picker from reopening after, say, a rotation.
    var hasLaunchedPicker by rememberSaveable { mutableStateOf(false) }

    // With a Unit key this runs once each time the screen enters composition, reading the state as
    // it is at that moment; the saved flag is what stops a repeat launch.
    LaunchedEffect(Unit) {
        if (autoLaunchPicker && !hasLaunchedPicker && state == QuickIdentificationState.WaitingForPhoto) {
            // The flag is set before the picker opens, so a recreation while the picker is still
            // showing finds it already true and does not launch a second picker.
            hasLaunchedPicker = true
            requestPhoto()
        }
    }

    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = { },
                navigationIcon = {
                    val accessibilityLabel = stringResource(R.string.navigate_back)
                    TextButton(
                        onClick = {
                            if (model.state.value is QuickIdentificationState.QuotaLimited) {
                                // While a quota limit is shown, back is handed to the model
                                // instead of leaving the screen.
                                model.backFromQuotaLimit()
                            } else {
                                onNavigateUp()
                            }
                        },
                        modifier = Modifier
                            .semantics {
                                // The accessibility label and explicit button role replace what a
                                // screen reader would otherwise derive from the visible text.
                                contentDescription = accessibilityLabel
                                role = Role.Button
                            },
                    ) {
                        Text(stringResource(R.string.back))
                    }
                },
                actions = { DiscardSurface(model, onNavigateUp) },
            )
        },
        containerColor = BirdyColors.background,
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.TopStart) {
            // Drawn first inside the Box so it sits beneath the content column.
            PaperBackground()
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top,
            ) {
            // The chosen photo is shown whenever an identifier exists, whatever the state, so it
            // stays above the spinner, the result card and the error messages alike.
            selectedAssetIdentifier?.let { identifier ->
                BirdyMediaImage(
                    identifier = identifier,
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(1.42f)
                        .testTag("quick-selected-photo"),
                    cornerRadius = 20.dp,
                    maxPixelSize = 1_200,
                )
                Spacer(Modifier.height(14.dp))
            }

            // The state is copied into a local so the sealed subtypes smart-cast inside each
            // branch.
            when (val currentState = state) {
                // WaitingForPhoto also shows the spinner, so the screen behind an open picker, or
                // while a custom onPickPhoto is pending, already reads as identifying.
                QuickIdentificationState.WaitingForPhoto,
                QuickIdentificationState.Identifying -> {
                    CircularProgressIndicator(modifier = Modifier.testTag("quick-identifying"))
                    Spacer(Modifier.height(16.dp))
                    Text(stringResource(R.string.identifying_label))
                }

                is QuickIdentificationState.Result -> {
                    val result = currentState.result
                    // Only the language code is checked: on a "zh" device the Chinese name is used
                    // when present; if chineseName is null, or the device is in any other
                    // language, speciesName is shown.
                    val displayName = if (Locale.getDefault().language == "zh") {
                        result.chineseName ?: result.speciesName
                    } else {
                        result.speciesName
                    }
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(22.dp),
                        color = BirdyColors.cardBackground,
                        border = BorderStroke(1.dp, BirdyColors.dividerLight),
                    ) {
                        Column(
                            modifier = Modifier.padding(20.dp),
                            verticalArrangement = Arrangement.spacedBy(15.dp),
                        ) {
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(6.dp),
                            ) {
                                Icon(
                                    painter = rememberVectorPainter(birdyIconRes("sparkles")),
                                    contentDescription = null,
                                    modifier = Modifier.size(15.dp),
                                    tint = BirdyColors.accent,
                                )
                                Text(
                                    stringResource(R.string.ai_suggestion_label),
                                    color = BirdyColors.primaryText,
                                    style = BirdyType.captionFont,
                                    fontWeight = FontWeight.SemiBold,
                                )
                            }
                            // The guide is opened with speciesName rather than the displayed name,
                            // so the same key is passed whatever language the device uses.
                            Text(
                                displayName,
                                modifier = Modifier.clickable { onOpenBirdGuide(result.speciesName) },
                                style = BirdyType.largeTitle,
                            )
                            // The Latin name is shown only when it is neither null nor blank; an
                            // empty or whitespace-only value leaves the line out.
                            if (!result.latinName.isNullOrBlank()) {
                                Text(
                                    result.latinName,
                                    color = BirdyColors.secondaryText,
                                    style = BirdyType.mono.copy(fontSize = 14.sp),
                                )
                            }
                            Surface(
                                shape = RoundedCornerShape(14.dp),
                                color = BirdyColors.background,
                            ) {
                                Column(
                                    modifier = Modifier.padding(14.dp),
                                    verticalArrangement = Arrangement.spacedBy(9.dp),
                                ) {
                                    Text(
                                        stringResource(R.string.prefilled_observation),
                                        color = BirdyColors.secondaryText,
                                        style = BirdyType.captionFont,
                                    )
                                    // A null capturedAt passes null as the value; otherwise the
                                    // timestamp is formatted with the app's observation date
                                    // format.
                                    ImportPrefillLine(
                                        "calendar",
                                        stringResource(R.string.confirmation_photo_time),
                                        capturedAt?.let {
                                            DateUtils.formatObservationDate(it, observationDateFormat())
                                        },
                                    )
                                    ImportPrefillLine(
                                        "mapPin",
                                        stringResource(R.string.helper_confirmation_location),
                                        locationName,
                                    )
                                }
                            }
                            // The offer requires a non-member whose last run used standard mode
                            // and whose state is an outcome; the button's enabled flag is decided
                            // separately by the remaining quota.
                            if (shouldOfferAdvancedRecognition(
                                    state = state,
                                    lastMode = model.lastMode,
                                    hasActivePlus = model.hasActivePlus(),
                                )
                            ) {
                                // The action stays visible but disabled once the quota is used up,
                                // so the remaining count pill can still show zero.
                                AdvancedRecognitionAction(
                                    usage = currentUsage,
                                    enabled = canIdentifyAdvanced,
                                    paidFeaturesVisible = showMembership,
                                    onClick = model::tryAdvanced,
                                )
                            }
                        }
                    }
                    // Because the column fills the height, this weighted spacer takes up the
                    // leftover space and pushes the save button to the bottom.
                    Spacer(Modifier.weight(1f))
                    // Saving runs in the composition scope, and the Long the model reports is
                    // passed to onSaveComplete.
                    QuickBottomSave(
                        label = stringResource(R.string.save_to_birding_journal),
                        tag = "quick-save",
                    ) { scope.launch { model.saveSuggestion { onSaveComplete(it) } } }
                }

                // These three outcomes share one message card and differ only in the text and the
                // actions offered.
                QuickIdentificationState.NoSpecies,
                is QuickIdentificationState.QuotaLimited,
                is QuickIdentificationState.Failed -> {
                    // For a quota limit the message depends on which feature ran out:
                    // "advanced_identification" selects the advanced-quota text, and any other
                    // feature gets the general quota text.
                    val message = when (currentState) {
                        QuickIdentificationState.NoSpecies -> stringResource(R.string.quick_no_species)
                        is QuickIdentificationState.QuotaLimited -> stringResource(
                            if (currentState.quota.feature == "advanced_identification") {
                                R.string.quick_advanced_quota_limited
                            } else {
                                R.string.quick_quota_limited
                            },
                        )
                        else -> stringResource(R.string.quick_failed)
                    }
                    // The extra detail line appears only for a quota limit when membership is
                    // hidden, where it stands in for the upgrade link.
                    val detail = if (currentState is QuickIdentificationState.QuotaLimited && !showMembership) {
                        stringResource(R.string.quick_quota_limited_detail)
                    } else null
                    // Retry and change-photo are dropped for quota limits; the advanced action is
                    // passed only when the model says to show it; and the upgrade link is passed
                    // only for a quota limit with membership visible.
                    QuickMessage(
                        message = message,
                        detail = detail,
                        onChangePhoto = requestPhoto,
                        onRetry = model::retry,
                        showRetryActions = currentState !is QuickIdentificationState.QuotaLimited,
                        onAdvanced = model::tryAdvanced.takeIf { model.shouldShowAdvanced },
                        advancedUsage = currentUsage,
                        advancedEnabled = canIdentifyAdvanced,
                        onUpgrade = onOpenMembership.takeIf {
                            showMembership && currentState is QuickIdentificationState.QuotaLimited
                        },
                        paidFeaturesVisible = showMembership,
                    )
                    Spacer(Modifier.weight(1f))
                    // Saving is still offered after a failed or empty identification, under a
                    // different test tag from the result branch.
                    QuickBottomSave(
                        label = stringResource(R.string.save_to_birding_journal),
                        tag = "quick-save-draft",
                    ) { scope.launch { model.saveSuggestion { onSaveComplete(it) } } }
                }
            }
        }
        }
    }
}

/**
 * Full-width button that starts advanced recognition, showing its label above a pill with the
 * remaining and total quota. When disabled, it switches to the neutral colour for both the label
 * and the pill.
 */
@Composable
internal fun AdvancedRecognitionAction(
    usage: RecognitionUsage,
    enabled: Boolean,
    paidFeaturesVisible: Boolean,
    onClick: () -> Unit,
) {
    val contentColor = if (enabled) BirdyColors.accentInk else BirdyColors.neutralIcon
    // Both numbers are clamped before display: remaining 5 with limit 3 shows 3 of 3, remaining -1
    // shows 0, and a negative limit becomes 0, which forces remaining to 0 as well.
    val remaining = usage.remaining.coerceIn(0, usage.limit.coerceAtLeast(0))
    val limit = usage.limit.coerceAtLeast(0)
    Button(
        onClick = onClick,
        enabled = enabled,
        modifier = Modifier
            .fillMaxWidth()
            .testTag("quick-advanced-trial"),
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = BirdyColors.accent.copy(alpha = 0.14f),
            contentColor = BirdyColors.accentInk,
            disabledContainerColor = BirdyColors.neutralIcon.copy(alpha = 0.1f),
            disabledContentColor = BirdyColors.neutralIcon,
        ),
        contentPadding = PaddingValues(horizontal = 0.dp, vertical = 0.dp),
    ) {
        // Action label with the remaining quota shown in a pill below it.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(7.dp),
        ) {
            // With paid features visible the label invites a trial of advanced identification;
            // otherwise it offers more precise identification without referring to membership.
            Text(
                text = stringResource(
                    if (paidFeaturesVisible) {
                        R.string.try_advanced_identification
                    } else {
                        R.string.use_more_precise_identification
                    },
                ),
                color = contentColor,
                style = BirdyType.sansBody,
                textAlign = TextAlign.Center,
            )
            Surface(
                shape = RoundedCornerShape(999.dp),
                color = contentColor.copy(alpha = if (enabled) 0.1f else 0.07f),
            ) {
                Text(
                    text = stringResource(R.string.advanced_remaining_quota, remaining, limit),
                    color = contentColor,
                    style = BirdyType.captionFont.copy(fontFeatureSettings = "tnum"),
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                )
            }
        }
    }
}

/**
 * Message card for the no-species, quota and failure outcomes. Under the message and optional
 * detail it can show retry and change-photo buttons, and then either an upgrade link or the
 * advanced action.
 */
@Composable
private fun QuickMessage(
    message: String,
    detail: String? = null,
    onChangePhoto: () -> Unit,
    onRetry: () -> Unit,
    showRetryActions: Boolean = true,
    onAdvanced: (() -> Unit)? = null,
    advancedUsage: RecognitionUsage = RecognitionUsage("day", 0, 3, 3),
    advancedEnabled: Boolean = true,
    onUpgrade: (() -> Unit)? = null,
    paidFeaturesVisible: Boolean = false,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(22.dp),
        color = BirdyColors.cardBackground,
        border = BorderStroke(1.dp, BirdyColors.dividerLight),
    ) {
        // Above a font scale of 1.15 the two buttons are stacked at full width and 52dp tall
        // instead of sitting side by side at 48dp, giving two-line labels room.
        val largeFontScale = LocalDensity.current.fontScale > 1.15f
        Column(
            modifier = Modifier.fillMaxWidth().padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                message,
                style = BirdyType.largeTitle,
                color = BirdyColors.primaryText,
                textAlign = TextAlign.Center,
            )
            detail?.let { warning ->
                Text(
                    text = warning,
                    modifier = Modifier.padding(top = 10.dp),
                    style = BirdyType.sansBody,
                    color = BirdyColors.secondaryText,
                    textAlign = TextAlign.Center,
                )
            }
            Spacer(Modifier.height(16.dp))
            // When hidden, the spacer below is skipped as well, so no gap is left for the missing
            // buttons.
            if (showRetryActions) {
                if (largeFontScale) {
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        OutlinedButton(
                            onClick = onChangePhoto,
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(52.dp)
                                .testTag("quick-change-photo"),
                        ) {
                            Text(stringResource(R.string.change_photo), style = BirdyType.sansBody, maxLines = 2)
                        }
                        Button(
                            onClick = onRetry,
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(52.dp)
                                .testTag("quick-retry"),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = BirdyColors.functionalText,
                                contentColor = BirdyColors.liferGoldLight,
                            ),
                        ) {
                            Text(stringResource(R.string.retry_identification), style = BirdyType.sansBody, maxLines = 2)
                        }
                    }
                } else {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        OutlinedButton(
                            onClick = onChangePhoto,
                            modifier = Modifier
                                .weight(1f)
                                .height(48.dp)
                                .testTag("quick-change-photo"),
                        ) {
                            Text(
                                text = stringResource(R.string.change_photo),
                                style = BirdyType.sansBody,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                        Button(
                            onClick = onRetry,
                            modifier = Modifier
                                .weight(1f)
                                .height(48.dp)
                                .testTag("quick-retry"),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = BirdyColors.functionalText,
                                contentColor = BirdyColors.liferGoldLight,
                            ),
                        ) {
                            Text(
                                text = stringResource(R.string.retry_identification),
                                style = BirdyType.sansBody,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                }
                Spacer(Modifier.height(12.dp))
            }
            // The upgrade link takes precedence: when onUpgrade is set, the advanced action is
            // never shown, even if onAdvanced is also supplied.
            if (onUpgrade != null) {
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(onClick = onUpgrade)
                        .testTag("quick-open-membership"),
                    shape = RoundedCornerShape(14.dp),
                    color = BirdyColors.accent.copy(alpha = 0.14f),
                ) {
                    Row(
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Icon(
                            painter = rememberVectorPainter(birdyIconRes("lock")),
                            contentDescription = null,
                            modifier = Modifier.size(16.dp),
                            tint = BirdyColors.accentInk,
                        )
                        Text(
                            stringResource(R.string.unlock_bird_launches_membership),
                            modifier = Modifier.weight(1f),
                            style = BirdyType.sansBody,
                            color = BirdyColors.accentInk,
                            fontWeight = FontWeight.SemiBold,
                            textAlign = TextAlign.Center,
                        )
                        Icon(
                            painter = rememberVectorPainter(birdyIconRes("chevronRight")),
                            contentDescription = null,
                            modifier = Modifier.size(14.dp),
                            tint = BirdyColors.accentInk,
                        )
                    }
                }
            } else if (onAdvanced != null) {
                AdvancedRecognitionAction(
                    usage = advancedUsage,
                    enabled = advancedEnabled,
                    paidFeaturesVisible = paidFeaturesVisible,
                    onClick = onAdvanced,
                )
            }
        }
    }
}

/**
 * Full-width primary button used by both outcome branches; the tag lets tests tell the result save
 * apart from the draft save.
 */
@Composable
private fun QuickBottomSave(label: String, tag: String, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 22.dp)
            .height(54.dp)
            .testTag(tag),
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = BirdyColors.functionalText,
            contentColor = BirdyColors.liferGoldLight,
        ),
    ) {
        Text(label, style = BirdyType.sansBody)
    }
}

/**
 * True only for users without an active Plus membership whose last run used standard mode, and
 * only in an outcome state; for example, a Result after an advanced run returns false. The when
 * has no else branch, so adding a state subtype will not compile until it is listed here.
 */
internal fun shouldOfferAdvancedRecognition(
    state: QuickIdentificationState,
    lastMode: RecognitionMode,
    hasActivePlus: Boolean,
): Boolean = !hasActivePlus && lastMode == RecognitionMode.STANDARD && when (state) {
    is QuickIdentificationState.Result,
    is QuickIdentificationState.Failed,
    QuickIdentificationState.NoSpecies -> true
    QuickIdentificationState.WaitingForPhoto,
    QuickIdentificationState.Identifying,
    is QuickIdentificationState.QuotaLimited -> false
}

/**
 * Maps an identification error to the state the screen shows. No animal detected, parse failure
 * and species outside the selected region all become NoSpecies; a quota error keeps its quota for
 * the message choice; anything else becomes Failed, with an empty string when the error has no
 * message.
 */
internal fun quickIdentificationStateForError(error: Throwable): QuickIdentificationState = when (error) {
    IdentificationError.NoAnimalDetected,
    IdentificationError.ParseFailed,
    IdentificationError.SpeciesNotInSelectedRegion,
    -> QuickIdentificationState.NoSpecies
    is IdentificationError.QuotaExceeded -> QuickIdentificationState.QuotaLimited(error.quota)
    else -> QuickIdentificationState.Failed(error.message.orEmpty())
}

// Advanced recognition is usable only when shown and quota remains.
internal fun canUseAdvancedRecognition(shouldShow: Boolean, usage: RecognitionUsage): Boolean =
    shouldShow && usage.remaining > 0
