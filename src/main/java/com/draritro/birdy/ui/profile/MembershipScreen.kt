/*
 * Builds the membership paywall, driven by the subscription state that the payment service exposes
 * as a flow, or by a fixed preview state when one is given. MembershipScreen picks the selected
 * product from that state and hands it, the trial length and the service to the bottom bar. The
 * scrolling body stacks an auto-advancing media carousel, a benefit list, one card per plan and a
 * status message chosen by the current operation. Tapping a card only calls service.select, and
 * the new selection reaches the screen again through the collected state. MembershipPurchaseBar
 * enables its buy button from the same state, and findActivity unwraps the Compose context to the
 * Activity that is passed down.
 */
package com.draritro.birdy.ui.profile

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.net.Uri
import android.view.ViewGroup
import android.widget.VideoView
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.draritro.birdy.BirdyApp
import com.draritro.birdy.R
import com.draritro.birdy.service.payment.MembershipPaymentService
import com.draritro.birdy.service.payment.SubscriptionOperation
import com.draritro.birdy.service.payment.SubscriptionProduct
import com.draritro.birdy.service.payment.SubscriptionUiState
import com.draritro.birdy.ui.theme.BirdyColors
import com.draritro.birdy.ui.theme.BirdyType
import kotlinx.coroutines.delay

@Composable
fun MembershipScreen(
    onNavigateUp: () -> Unit,
    service: MembershipPaymentService = BirdyApp.instance.membershipPaymentService,
    previewState: SubscriptionUiState? = null,
    preserveImportProgress: Boolean = false,
    previewHeroPage: Int? = null
) {
    // The real state is collected even when a preview state is supplied, so the service flow stays
    // subscribed and is simply ignored while previewState is non-null.
    val realState by service.state.collectAsStateWithLifecycle()
    val state = previewState ?: realState
    val context = LocalContext.current
    val activity = context.findActivity()
    // Null when no product id matches selectedProductId, including when the product list is empty,
    // and trialDays then falls back to 0.
    val selectedProduct = state.products.firstOrNull { it.productId == state.selectedProductId }
    val trialDays = selectedProduct?.freeTrialDays ?: 0
    LaunchedEffect(previewState) {}

    Scaffold(
        containerColor = BirdyColors.background,
        bottomBar = {
            MembershipScreenContent(
                state = state,
                product = selectedProduct,
                trialDays = trialDays,
                preserveImportProgress = preserveImportProgress,
                activity = activity,
                previewState = previewState,
                service = service,
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 12.dp)
                .testTag("membership-paywall"),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // Passing previewHeroPage pins the carousel to one page and stops its timer, which
            // keeps previews and tests from changing under them.
            MembershipHero(
                onClose = onNavigateUp,
                previewPage = previewHeroPage
            )
            MembershipBenefits()
            Text(
                text = "Choose a plan",
                color = BirdyColors.secondaryText,
                style = BirdyType.eyebrow
            )
            // The spinner shows only while nothing is loaded yet. If products already exist during
            // a reload, the cards stay on screen instead.
            if (state.products.isEmpty() && state.operation == SubscriptionOperation.LOADING) {
                CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally))
            } else {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Cards are ordered by product id text, not by price. For example,
                    // "birdy_plus_monthly" sorts before "birdy_plus_yearly" because 'm' comes
                    // before 'y'. Each card takes an equal weight of the row.
                    state.products.sortedBy { it.productId }.forEach { product ->
                        MembershipPlanCard(
                            product = product,
                            selected = state.selectedProductId == product.productId,
                            onClick = { service.select(product.productId) },
                            modifier = Modifier.weight(1f)
                        )
                    }
                }
            }
            // Only these four operations put a message under the cards; every other operation
            // value adds nothing here.
            when (state.operation) {
                SubscriptionOperation.PENDING -> MembershipMessage(stringResource(R.string.membership_pending))
                SubscriptionOperation.FAILED -> MembershipMessage(stringResource(R.string.membership_failed))
                SubscriptionOperation.VERIFYING -> MembershipMessage(stringResource(R.string.membership_verifying))
                SubscriptionOperation.SUCCEEDED -> MembershipMessage(stringResource(R.string.membership_success))
                else -> Unit
            }
            // With payments off the service lists no plans, so the empty row is explained.
            if (state.products.isEmpty() && state.operation != SubscriptionOperation.LOADING) {
                // This message can appear together with an operation message from the block above,
                // for example when a failed load leaves the list empty.
                MembershipMessage(stringResource(R.string.purchase_unavailable), Modifier.testTag("membership-unavailable"))
            }
            // Shown regardless of operation, so a user arriving from an import flow keeps seeing
            // that their progress is preserved.
            if (preserveImportProgress) {
                MembershipMessage(
                    text = stringResource(R.string.membership_progress_preserved),
                    modifier = Modifier.testTag("membership-progress-preserved")
                )
            }
        }
    }
}

@Composable
private fun MembershipHero(
    onClose: () -> Unit,
    previewPage: Int?
) {
    // Remembered so the page list, and the page count the pager reads, stays the same object
    // across recompositions. The third page passes no videoRes, so it shows only its poster.
    val pages = remember {
        listOf(
            MembershipHeroPage(
                titleRes = R.string.membership_hero_video,
                eyebrow = "VIDEO JOURNAL",
                detail = "Great Spotted Woodpecker · Dendrocopos major",
                posterRes = R.drawable.paywall_video_poster,
                videoRes = R.raw.great_spotted_woodpecker_12s_hevc
            ),
            MembershipHeroPage(
                titleRes = R.string.membership_hero_journal,
                eyebrow = "BIRD WALL",
                detail = "Every sighting becomes part of your story",
                posterRes = R.drawable.paywall_wall_poster,
                videoRes = R.raw.bird_wall_25s_hevc
            ),
            MembershipHeroPage(
                titleRes = R.string.membership_hero_identification,
                eyebrow = "ADVANCED RECOGNITION",
                detail = "Common Kingfisher · Alcedo atthis",
                posterRes = R.drawable.common_kingfisher_alexis_lours_1280
            )
        )
    }
    // Out-of-range preview pages are clamped rather than rejected: with three pages, 7 becomes 2
    // and -1 becomes 0.
    val initialPage = previewPage?.coerceIn(pages.indices) ?: 0
    val pagerState = rememberPagerState(initialPage = initialPage) { pages.size }
    val scope = rememberCoroutineScope()

    // The initial page is read only when the pager state is first created, so a later change to
    // previewPage is applied here by scrolling, again clamped to the page range.
    LaunchedEffect(previewPage) { previewPage?.let { pagerState.scrollToPage(it.coerceIn(pages.indices)) } }
    // Auto-advance the hero carousel unless a fixed preview page is requested.
    LaunchedEffect(previewPage, pagerState.currentPage) {
        if (previewPage == null) {
            delay(4_800)
            // The effect is keyed on currentPage, so every page change, including a manual swipe,
            // restarts the 4.8 second wait. The modulo wraps the last page back to the first: with
            // three pages, (2 + 1) % 3 = 0.
            pagerState.animateScrollToPage((pagerState.currentPage + 1) % pages.size)
        }
    }

    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .height(402.dp)
            .testTag("membership-hero"),
        shape = RoundedCornerShape(28.dp),
        color = BirdyColors.functionalText
    ) {
        Box {
            // Rebuilt only when the pager state, coroutine scope or preview page changes, so each
            // pager item reuses the same content holder between recompositions.
            val pageContent = remember(pagerState, scope, previewPage) { MembershipHeroPageContent(pages, previewPage, pagerState, scope) }
            HorizontalPager(state = pagerState, modifier = Modifier.fillMaxSize()) { pageIndex ->
                with(pageContent) { Content(pageIndex) }
            }
            Surface(
                modifier = Modifier.align(Alignment.TopEnd).padding(12.dp).size(44.dp),
                shape = CircleShape,
                color = Color.White.copy(alpha = 0.12f),
                border = BorderStroke(1.dp, Color.White.copy(alpha = 0.32f))
            ) {
                // The close button holder is recreated only when a different onClose lambda
                // arrives.
                remember(onClose) { MembershipHeroCloseButton(onClose) }.Content()
            }
        }
    }
}

/**
 * Draws the poster first, so it fills the page before any video is ready and stays visible on
 * pages without a video. A VideoView is added on top only when the page has a video resource and
 * isActive is true.
 */
@Composable
internal fun MembershipHeroMedia(page: MembershipHeroPage, isActive: Boolean) {
    val context = LocalContext.current
    Box(Modifier.fillMaxSize()) {
        Image(
            painter = painterResource(page.posterRes),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
        val videoRes = page.videoRes
        if (videoRes != null && isActive) {
            // Keyed on the resource id, so recompositions reuse one VideoView per video while it
            // stays in composition, instead of restarting playback each time.
            val videoView = remember(videoRes) {
                VideoView(context).apply {
                    // Raw resources are addressed by an android.resource URI built from the
                    // package name and the numeric resource id.
                    setVideoURI(Uri.parse("android.resource://${context.packageName}/${page.videoRes}"))
                    // Loop silently behind the poster once the video is ready.
                    setOnPreparedListener { player ->
                        player.isLooping = true
                        // Muting through the player's setVolume with zero for both channels keeps
                        // the loop silent. start() runs only after preparation, when the player is
                        // able to play.
                        player.setVolume(0f, 0f)
                        start()
                    }
                }
            }
            // The factory returns the remembered view rather than creating a new one, so the view
            // that the dispose block below stops is the one that is on screen.
            AndroidView(factory = { videoView }, modifier = Modifier.fillMaxSize())
            // When the video leaves composition (page disposed or isActive turned false),
            // playback is stopped and the view is detached from its parent.
            DisposableEffect(videoView) {
                onDispose {
                    videoView.stopPlayback()
                    (videoView.parent as? ViewGroup)?.removeView(videoView)
                }
            }
        }
    }
}

@Composable
private fun MembershipBenefits() {
    // Each pair is a display symbol and its label. The symbol is also used as a key below, where
    // "✦" is swapped for a vector icon.
    val benefits = listOf(
        "∞" to "Unlimited bird identification",
        "✦" to "Faster, more accurate Advanced Recognition",
        "▶" to "Import video records"
    )
    Surface(
        shape = RoundedCornerShape(22.dp),
        color = BirdyColors.cardBackground,
        border = BorderStroke(1.dp, BirdyColors.dividerLight)
    ) {
        Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
            benefits.forEachIndexed { index, (icon, label) ->
                Row(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Surface(
                        modifier = Modifier.size(38.dp),
                        shape = RoundedCornerShape(12.dp),
                        color = if (index == 1) BirdyColors.proWash else BirdyColors.accent.copy(alpha = 0.14f)
                    ) {
                        if (icon == "✦") {
                            Icon(
                                imageVector = Icons.Filled.AutoAwesome,
                                contentDescription = null,
                                modifier = Modifier.padding(10.dp).size(18.dp),
                                tint = BirdyColors.accentInk
                            )
                        } else {
                            // The remaining symbols are plain text, centred in the 38dp tile.
                            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                                Text(icon, color = BirdyColors.accentInk)
                            }
                        }
                    }
                    Text(label, Modifier.padding(start = 12.dp), style = BirdyType.sansBody.copy(fontWeight = FontWeight.SemiBold))
                }
            }
        }
    }
}

/**
 * Renders one selectable plan tile. A product is treated as yearly only when its id is exactly
 * "birdy_plus_yearly"; any other id is labelled Monthly with "/ month".
 */
@Composable
private fun MembershipPlanCard(
    product: SubscriptionProduct,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val yearly = product.productId == "birdy_plus_yearly"
    val density = LocalDensity.current
    // The tile grows from 150dp to 184dp when the font scale is above 1.15. For example, 1.3 gets
    // 184dp and 1.0 gets 150dp, so larger text still fits in the fixed height.
    Surface(
        modifier = modifier
            .height(if (density.fontScale > 1.15f) 184.dp else 150.dp)
            .clickable(onClick = onClick)
            .testTag("membership-plan-${product.productId}"),
        shape = RoundedCornerShape(18.dp),
        color = if (selected) BirdyColors.accent.copy(alpha = 0.15f) else BirdyColors.cardBackground,
        border = BorderStroke(
            width = if (selected) 2.dp else 1.dp,
            color = if (selected) BirdyColors.accent else BirdyColors.dividerLight
        )
    ) {
        Column(Modifier.fillMaxSize().padding(14.dp), verticalArrangement = Arrangement.Top) {
            // This 24dp row is kept even when no badge is drawn, so monthly and yearly tiles line
            // up their titles and prices.
            Box(modifier = Modifier.fillMaxWidth().height(24.dp), contentAlignment = Alignment.CenterStart) {
                if (yearly) Surface(shape = CircleShape, color = BirdyColors.proGold) {
                    Text("PRO", modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp), color = BirdyColors.functionalText, style = BirdyType.sansMicro)
                }
            }
            Text(if (yearly) "Annual" else "Monthly", style = BirdyType.headline)
            Text(product.displayPrice, color = BirdyColors.accentInk, style = BirdyType.titleFont)
            Text(if (yearly) "/ year" else "/ month", color = BirdyColors.metadataText, style = BirdyType.sansMeta)
            // A free trial takes precedence. The first-year renewal line appears only for a yearly
            // product with no trial and a non-null introductory price, while the price line above
            // still shows displayPrice.
            if (product.freeTrialDays > 0) {
                Text(
                    text = "${product.freeTrialDays}-day free trial",
                    color = BirdyColors.metadataText,
                    style = BirdyType.sansMeta
                )
            } else if (yearly && product.introductoryDisplayPrice != null) {
                Text(
                    text = "First year · renews at ${product.standardDisplayPrice}/year",
                    color = BirdyColors.metadataText,
                    style = BirdyType.sansCaption
                )
            }
        }
    }
}

/**
 * Lays out the bottom purchase controls. The buy button is enabled only when no preview state is
 * active, a product is selected and the operation is neither PURCHASING nor VERIFYING, so repeated
 * taps during a purchase are ignored. Restore and manage are always enabled.
 */
@Composable
internal fun MembershipPurchaseBar(
    state: SubscriptionUiState,
    product: SubscriptionProduct?,
    trialDays: Int,
    preserveImportProgress: Boolean,
    previewStateAvailable: Boolean,
    onPurchase: () -> Unit,
    onRestore: () -> Unit,
    onManage: () -> Unit
) {
    Surface(color = BirdyColors.background) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Button(
                onClick = onPurchase,
                modifier = Modifier.fillMaxWidth().height(56.dp).testTag("membership-purchase"),
                enabled = !previewStateAvailable && product != null && state.operation !in setOf(
                    SubscriptionOperation.PURCHASING,
                    SubscriptionOperation.VERIFYING
                ),
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = BirdyColors.accent,
                    contentColor = Color.White
                )
            ) {
                // The button's label is delegated and depends only on the import flag and the
                // trial length.
                MembershipPurchaseBarContent(preserveImportProgress, trialDays)
            }
            // The trial sentence needs both a positive trialDays and a product. For example, 7
            // trial days gives "Free for 7 days, then" followed by standardDisplayPrice. Otherwise
            // the generic terms hint string is shown.
            Text(
                text = if (trialDays > 0 && product != null) {
                    "Free for $trialDays days, then ${product.standardDisplayPrice} / year. Subscription renews automatically unless cancelled."
                } else {
                    stringResource(R.string.membership_terms_hint)
                },
                modifier = Modifier.padding(top = 6.dp),
                color = BirdyColors.metadataText,
                textAlign = TextAlign.Center,
                style = BirdyType.sansCaption
            )
            // Restore and manage sit side by side, separated by a centred dot.
            Row(horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = onRestore) {
                    Text(stringResource(R.string.membership_restore), color = BirdyColors.metadataText)
                }
                Text("·", color = BirdyColors.metadataText)
                TextButton(onClick = onManage) {
                    Text(stringResource(R.string.membership_manage), color = BirdyColors.metadataText)
                }
            }
        }
    }
}

/**
 * Shared tinted banner for status and availability notes. The text fills the surface's width and
 * is centred.
 */
@Composable
private fun MembershipMessage(text: String, modifier: Modifier = Modifier) {
    Surface(modifier = modifier, shape = RoundedCornerShape(12.dp), color = BirdyColors.accent.copy(alpha = 0.12f)) {
        Text(text, modifier = Modifier.fillMaxWidth().padding(12.dp), textAlign = TextAlign.Center)
    }
}

/**
 * Walks down the chain of wrapped contexts until it reaches an Activity, because the Compose
 * context can be a wrapper such as a themed context around the Activity. It returns null as soon
 * as it meets a context that is neither an Activity nor a ContextWrapper, so callers must handle a
 * missing Activity.
 */
private fun Context.findActivity(): Activity? {
    var current = this
    while (current !is Activity) {
        if (current !is ContextWrapper) return null
        current = current.baseContext
    }
    return current
}
