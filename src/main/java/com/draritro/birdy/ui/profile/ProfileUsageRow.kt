/*
 * Shows today's usage as a formatted string of used count and daily limit, followed by a 4 dp gap
 * and a chevron.
 */
package com.draritro.birdy.ui.profile

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.draritro.birdy.R
import com.draritro.birdy.service.identification.CurrentUserSnapshot
import com.draritro.birdy.ui.theme.BirdyColors
import com.draritro.birdy.ui.theme.BirdyType

@Composable
internal fun ProfileUsageRow(
    entitlement: CurrentUserSnapshot?,
) {
    // With a null snapshot or no usage data the row still renders, filling the string's two
    // arguments with 0 used and a default limit of 100.
    val usedCount = entitlement?.usage?.used ?: 0
    val dailyLimit = entitlement?.usage?.limit ?: 100
    Text(
        stringResource(R.string.profile_usage_today, usedCount, dailyLimit),
        style = BirdyType.sansMeta,
        color = BirdyColors.secondaryText,
    )
    Spacer(Modifier.width(4.dp))
    ChevronIcon()
}
