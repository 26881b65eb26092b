/*
 * Shows the purchase bar's semibold label, picking its wording from the import-progress flag and
 * the trial length.
 */
package com.draritro.birdy.ui.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

import com.draritro.birdy.R
import com.draritro.birdy.ui.theme.BirdyType

@Composable
internal fun RowScope.MembershipPurchaseBarContent(
    preserveImportProgress: Boolean,
    trialDays: Int,
) {
    Text(
        text = when {
            // Import-progress wording takes precedence even when a trial is offered.
            preserveImportProgress -> stringResource(R.string.membership_upgrade_continue)
            // Only a positive trial length gives trial wording: trialDays = 7 shows "Start 7-day
            // free trial", while zero or a negative value falls through to the plain continue
            // text.
            trialDays > 0 -> "Start $trialDays-day free trial"
            else -> stringResource(R.string.membership_continue)
        },
        style = BirdyType.sansBody.copy(fontWeight = FontWeight.SemiBold),
    )
}
