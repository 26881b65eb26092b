package com.draritro.birdy.ui.editor

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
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
    onShowDatePicker: (Boolean) -> Unit,
    displayLocale: Locale,
    state: State<ObservationRecordEditorState>,
    onShowTimePicker: (Boolean) -> Unit,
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
        // The picker callbacks only ask for the pickers; showing and closing them is up to the
        // screen. Only the record id is passed on to the location editor.
        ObservationRecordEditorDetails(
            state = state,
            displayLocale = displayLocale,
            valueStyle = style,
            onShowDatePicker = onShowDatePicker,
            onShowTimePicker = onShowTimePicker,
            recordId = recordId,
            onOpenLocationEditor = onOpenLocationEditor,
        )
    }
}
