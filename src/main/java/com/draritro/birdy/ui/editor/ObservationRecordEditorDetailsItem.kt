package com.draritro.birdy.ui.editor

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.draritro.birdy.ui.theme.BirdyColors
import com.draritro.birdy.ui.theme.BirdyType
import java.util.Locale

/**
 * Reads state.value inside, so this item recomposes whenever the editor state changes.
 */
@Composable
internal fun LazyItemScope.ObservationRecordEditorDetailsItem(
    onOpenLocationEditor: (Long) -> Unit,
    recordId: Long,
    showDatePicker: MutableState<Boolean>,
    displayLocale: Locale,
    state: State<ObservationRecordEditorState>,
    showTimePicker: MutableState<Boolean>,
) {
    // Smaller meta text when the system font scale is enlarged.
    val compact = LocalDensity.current.fontScale > 1.15f
    // At font scale 1.3, 14.sp renders near 18.2sp, close to the 17.sp used at normal scale. A
    // scale of exactly 1.15 still gets the larger sizes.
    val style = BirdyType.sansMeta.copy(
        color = BirdyColors.functionalText,
        fontSize = if (compact) 14.sp else 17.sp,
        lineHeight = if (compact) 20.sp else 23.sp,
    )
    Surface(
        shape = RoundedCornerShape(14.dp),
        color = BirdyColors.surface,
    ) {
        Column {
            // The picker callbacks only set their flags to true. Clearing them is up to whoever
            // owns those states.
            DateTimeCard(
                primaryLabel = "观察日期",
                primaryValue = formatEditorDate(
                    state.value.observedDate,
                    displayLocale,
                ),
                secondaryLabel = "玩赏时间",
                secondaryValue = formatEditorTime(
                    state.value.observedTime,
                    displayLocale,
                ),
                textStyle = style,
                onOpenDatePicker = { showDatePicker.value = true },
                onOpenTimePicker = { showTimePicker.value = true },
            )
            // Only the record id is passed on. The card itself just shows the place and
            // coordinates held in state.
            LocationCard(
                placeDisplayName = state.value.placeDisplayName,
                latitude = state.value.latitude,
                longitude = state.value.longitude,
                textStyle = style,
                onEditLocation = {
                    onOpenLocationEditor(recordId)
                },
            )
        }
    }
}
