package com.draritro.birdy.ui.import_

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.outlined.CalendarToday
import androidx.compose.material.icons.outlined.Place
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.draritro.birdy.ui.theme.BirdyColors
import com.draritro.birdy.ui.theme.BirdyType
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The app's icon names, drawn with Material icons (res holds no drawables for them). */
internal fun birdyIconRes(name: String): ImageVector = when (name) {
    "sparkles" -> Icons.Filled.AutoAwesome
    "lock" -> Icons.Filled.Lock
    "calendar" -> Icons.Outlined.CalendarToday
    "mapPin" -> Icons.Outlined.Place
    else -> Icons.AutoMirrored.Filled.KeyboardArrowRight
}

/** One prefilled field of the observation: icon, label, and the value or a dash when there is none. */
@Composable
internal fun ImportPrefillLine(icon: String, label: String, value: String?) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Icon(birdyIconRes(icon), contentDescription = null, modifier = Modifier.size(15.dp), tint = BirdyColors.secondaryText)
        Text(label, color = BirdyColors.secondaryText, style = BirdyType.captionFont)
        Text(value ?: "—", color = BirdyColors.primaryText, style = BirdyType.sansBody, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** Chinese locales get a native date pattern, every other one a short English one. */
internal fun observationDateFormat(): String =
    if (Locale.getDefault().language == "zh") "yyyy\u5e74M\u6708d\u65e5 HH:mm" else "MMM d, yyyy HH:mm"

internal object DateUtils {
    /** Formats epoch milliseconds in the device's time zone. */
    fun formatObservationDate(millis: Long, pattern: String): String =
        SimpleDateFormat(pattern, Locale.getDefault()).format(Date(millis))
}
