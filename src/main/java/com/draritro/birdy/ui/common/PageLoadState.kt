/*
 * Shared pieces for screens that load a page: a four-value load state, a derived StateFlow view, a
 * status area for loading and failure, and a resume hook. PageLoadStatus maps each state to a
 * spinner, a message with a retry button, or nothing. selectState narrows a source StateFlow to
 * one selected value. RefreshRetainedPageOnResume calls its refresh callback on every resume
 * except the first.
 */
package com.draritro.birdy.ui.common

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect

import com.draritro.birdy.R
import com.draritro.birdy.ui.theme.BirdyColors

import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

enum class PageLoadState { LOADING, READY, MISSING, ERROR }

/**
 * Derived [StateFlow] whose value is computed from the source on every read;
 * collectors receive only distinct selected values.
 */
fun <T, R> StateFlow<T>.selectState(select: (T) -> R): StateFlow<R> = object : StateFlow<R> {
    // select runs again on each read, so nothing is cached and the value always matches the
    // source's current value.
    override val value: R
        get() = select(this@selectState.value)

    // The replay cache holds exactly the current value, as a StateFlow's single-element cache
    // does.
    override val replayCache: List<R>
        get() = listOf(value)

    // A StateFlow source never completes, so this collect only ends by cancellation; error() gives
    // the function its Nothing return type if the source ever did finish.
    override suspend fun collect(collector: FlowCollector<R>): Nothing {
        this@selectState
            .map(select)
            .distinctUntilChanged()
            .collect(collector)
        error("StateFlow completed")
    }
}

@Composable
fun PageLoadStatus(
    state: PageLoadState,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
    tagPrefix: String = "page",
) {
    // With the default prefix, the tags are "page-loading", "page-ready", "page-missing" or
    // "page-error".
    Box(
        modifier = modifier
            .fillMaxSize()
            .testTag("$tagPrefix-${state.name.lowercase()}"),
        contentAlignment = Alignment.Center,
    ) {
        when (state) {
            PageLoadState.LOADING -> {
                CircularProgressIndicator(
                    modifier = Modifier.size(28.dp),
                    color = BirdyColors.accent,
                )
            }

            // Both failure states show a message and a retry button; only the message string
            // differs.
            PageLoadState.ERROR,
            PageLoadState.MISSING,
                -> {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                        stringResource(
                            if (state == PageLoadState.MISSING) R.string.page_content_missing
                            else R.string.page_load_failed
                        )
                    )
                    TextButton(
                        onClick = onRetry,
                        content = { Text(stringResource(R.string.retry_button_label)) },
                    )
                }
            }

            // READY leaves the full-size Box empty.
            PageLoadState.READY -> {
                // no-op
            }
        }
    }
}

@Composable
fun RefreshRetainedPageOnResume(onRefresh: () -> Unit) {
    // remember keeps the flag across recompositions.
    val shouldRefreshOnNextResume = remember { mutableStateOf(false) }

    // The first ON_RESUME, when the page is first shown, only arms the flag; later resumes, such
    // as returning from another screen, call onRefresh.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        if (shouldRefreshOnNextResume.value) {
            onRefresh()
        } else {
            shouldRefreshOnNextResume.value = true
        }
    }
}
