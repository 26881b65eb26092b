/*
 * Renders a date picker for a list of DaySection entries: a compact card whose arrows step the
 * selected index, and a tap-to-open bottom sheet that lists the days grouped by year and month.
 * DateScrollerView keeps only two pieces of local state, whether the sheet is shown and which year
 * tab is active. The selected index belongs to the caller and changes only through onSelectIndex.
 * Each selection path first checks that the target differs from the current index, then calls
 * onSelectIndex followed by onDateChanged. Grouping into years and months is delegated to
 * FootprintDateGrouping.
 */
package com.draritro.birdy.ui.map

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.draritro.birdy.R
import com.draritro.birdy.ui.home.DaySection
import com.draritro.birdy.ui.theme.BirdyColors
import com.draritro.birdy.ui.theme.BirdyType
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

@Composable
fun DateScrollerView(
    daySections: List<DaySection>,
    selectedIndex: Int,
    onSelectIndex: (Int) -> Unit,
    locationName: (DaySection) -> String? = { it.locationName },
    onDateChanged: () -> Unit = {},
    onListPresented: suspend () -> Unit = {},
    modifier: Modifier = Modifier
) {
    // The early return is required, because coerceIn with the empty range of an empty list throws,
    // and the code below indexes daySections directly.
    if (daySections.isEmpty()) {
        Text(stringResource(R.string.map_no_observations), modifier.fillMaxWidth().background(BirdyColors.cardBackground).padding(vertical = 18.dp).testTag("date-scroller-empty"), color = BirdyColors.secondaryText, textAlign = TextAlign.Center, style = BirdyType.bodyFont)
        return
    }
    val locale = LocalConfiguration.current.locales[0]; var showList by remember { mutableStateOf(false) }
    // coerceIn clamps a stale selectedIndex, so 7 with five sections reads index 4. The remember
    // has no keys, so this value is not recomputed when the selection changes; onOpenList re-seeds
    // it each time the sheet opens.
    var selectedYear by remember { mutableIntStateOf(year(daySections[selectedIndex.coerceIn(daySections.indices)])) }
    // Arrow taps go through a guard that drops indices outside the list and taps that would
    // reselect the current day, so onDateChanged fires only on a real change.
    CompactDateTrigger(daySections, selectedIndex, locale, locationName, onSelect = { index -> if (index in daySections.indices && index != selectedIndex) { onSelectIndex(index); onDateChanged() } }, onOpenList = { selectedYear = year(daySections[selectedIndex.coerceIn(daySections.indices)]); showList = true }, modifier)
    // LaunchedEffect(Unit) runs onListPresented once each time the sheet enters composition.
    // Setting showList to false removes the effect and cancels it if it is still suspended;
    // reopening the sheet runs it again.
    if (showList) { LaunchedEffect(Unit) { onListPresented() }; ModalBottomSheet(onDismissRequest = { showList = false }, modifier = Modifier.testTag("map-date-list")) {
        // Both date and most-recent choices close the sheet even when the selection is unchanged.
        // "Most recent" means the last entry in daySections order. onPrevious only dismisses the
        // sheet and leaves the selection as it was.
        GroupedDateList(daySections, selectedIndex, selectedYear, locale, locationName, onYearSelect = { selectedYear = it }, onDateSelect = { index -> if (index != selectedIndex) { onSelectIndex(index); onDateChanged() }; showList = false }, onMostRecent = { if (daySections.lastIndex != selectedIndex) { onSelectIndex(daySections.lastIndex); onDateChanged() }; showList = false }, onPrevious = { showList = false })
    } }
}

@Composable
private fun CompactDateTrigger(daySections: List<DaySection>, selectedIndex: Int, locale: Locale, locationName: (DaySection) -> String?, onSelect: (Int) -> Unit, onOpenList: () -> Unit, modifier: Modifier) {
    // The clamp repeats the caller's, so this composable can also index safely on its own.
    val section = daySections[selectedIndex.coerceIn(daySections.indices)]; Surface(modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp).height(64.dp).testTag("date-scroller"), shape = RoundedCornerShape(18.dp), color = BirdyColors.cardBackground.copy(alpha = 0.96f), shadowElevation = 8.dp) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The back arrow is disabled at index 0 and the forward arrow at lastIndex, so the
            // index passed to onSelect stays in range in normal use.
            DateStepButton(false, selectedIndex > 0) { onSelect(selectedIndex - 1) }
            Column(Modifier.weight(1f).height(64.dp).clickable(onClick = onOpenList).testTag("map-date-list-button"), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                // Chinese-language locales get a month-day pattern with native markers; other
                // locales get a pattern such as "Mar 5 Tue". Formatting uses the device's default
                // time zone.
                Text(SimpleDateFormat(if (locale.language == "zh") "M月d日 EEE" else "MMM d EEE", locale).format(Date(section.date)), color = BirdyColors.primaryText, style = BirdyType.bodyFont.copy(fontSize = 16.sp, fontWeight = FontWeight.SemiBold), maxLines = 1)
                // A null or blank location falls back to the no_location string, so the meta line
                // always has two parts joined by a middle dot.
                val meta = listOf(stringResource(R.string.species_count, section.speciesCount), locationName(section)?.takeIf { it.isNotBlank() } ?: stringResource(R.string.no_location)).joinToString(" · ")
                Text(meta, color = BirdyColors.secondaryText, style = BirdyType.sansCaption, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            DateStepButton(true, selectedIndex < daySections.lastIndex) { onSelect(selectedIndex + 1) }
        }
    }
}

@Composable
private fun DateStepButton(forward: Boolean, enabled: Boolean, onClick: () -> Unit) {
    // Disabled buttons are dimmed to 25% opacity on top of the IconButton's own disabled handling.
    IconButton(onClick, Modifier.size(48.dp).alpha(if (enabled) 1f else 0.25f), enabled = enabled) {
        Icon(if (forward) Icons.AutoMirrored.Filled.ArrowForward else Icons.AutoMirrored.Filled.ArrowBack, stringResource(if (forward) R.string.map_next_date else R.string.map_previous_date), tint = BirdyColors.accent)
    }
}

@Composable
private fun GroupedDateList(list: List<DaySection>, selectedIndex: Int, selectedYear: Int, locale: Locale, locationName: (DaySection) -> String?, onYearSelect: (Int) -> Unit, onDateSelect: (Int) -> Unit, onMostRecent: () -> Unit, onPrevious: () -> Unit) {
    // Fall back to the first available year when the selected one has no entries
    val years = remember(list) { FootprintDateGrouping.availableYears(list) }; val year = if (selectedYear in years) selectedYear else years.first(); val months = remember(list, year) { FootprintDateGrouping.monthGroups(list, year) }
    // The fixed 560dp height gives the weighted LazyColumn below a bounded space inside the bottom
    // sheet.
    Column(Modifier.fillMaxWidth().height(560.dp)) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp)) {
            Text(stringResource(R.string.map_choose_observation_date), Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp), color = BirdyColors.primaryText, style = BirdyType.bodyFont.copy(fontWeight = FontWeight.Bold), textAlign = TextAlign.Center, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) { TextButton(onMostRecent, Modifier.testTag("map-date-most-recent-button")) { Text(stringResource(R.string.map_most_recent_day)) }; TextButton(onPrevious) { Text(stringResource(R.string.map_previous)) } }
        }
        // Chips compare against the resolved year rather than selectedYear, so the fallback year
        // is highlighted when the requested year has no entries.
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) { years.forEach { value -> Surface(Modifier.clickable { onYearSelect(value) }.testTag("map-date-year-$value"), shape = CircleShape, color = if (value == year) BirdyColors.accent else BirdyColors.secondaryText.copy(alpha = 0.08f)) { Text(value.toString(), color = if (value == year) Color.White else BirdyColors.secondaryText, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(horizontal = 15.dp, vertical = 8.dp)) } } }
        LazyColumn(Modifier.fillMaxWidth().weight(1f).padding(horizontal = 16.dp)) {
            // group.indices are positions in the full list, not within the month, so they index
            // list directly and are passed back unchanged through onDateSelect. Month headers use
            // string keys with a "month-" prefix, while rows are keyed by their timestamp.
            months.forEach { group -> item(key = "month-${group.id}") { Text(monthLabel(group, locale), color = BirdyColors.secondaryText, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(horizontal = 0.dp, vertical = 10.dp)) }; items(group.indices, key = { dateIndex -> list[dateIndex].date }) { dateIndex -> val section = list[dateIndex]; DateListRow(section, dateIndex == selectedIndex, locale, locationName(section)) { onDateSelect(dateIndex) } } }
            // The footer is a separate trailing item, so it shows after the last month even when
            // only one month exists.
            item { Text(stringResource(R.string.map_date_list_footer), Modifier.fillMaxWidth().padding(16.dp), color = BirdyColors.secondaryText.copy(alpha = 0.82f), fontSize = 12.sp, textAlign = TextAlign.Center) }
        }
    }
}

@Composable
internal fun DateListRow(section: DaySection, selected: Boolean, locale: Locale, location: String?, onClick: () -> Unit) {
    // The test tag uses stableDateId, so tags stay the same whatever the display locale.
    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(if (selected) BirdyColors.accent.copy(alpha = 0.10f) else Color.Transparent).clickable(onClick = onClick).padding(10.dp).testTag("map-day-row-${stableDateId(section.date)}"), verticalAlignment = Alignment.CenterVertically) {
        // The 56dp day column plus the row's 10dp padding sets where the text column starts.
        Text(SimpleDateFormat("d", locale).format(Date(section.date)), Modifier.width(56.dp), color = BirdyColors.accent, fontSize = 25.sp, fontWeight = FontWeight.Bold)
        Column(Modifier.weight(1f)) {
            // listOfNotNull together with the blank filter drops a missing location, so the row
            // then shows only the weekday, with no trailing separator.
            Text(listOfNotNull(SimpleDateFormat("EEE", locale).format(Date(section.date)), location?.takeIf { it.isNotBlank() }).joinToString(" · "), color = BirdyColors.primaryText, style = BirdyType.captionFont.copy(fontWeight = FontWeight.SemiBold), maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(SimpleDateFormat("MMM d, yyyy", locale).format(Date(section.date)), color = BirdyColors.secondaryText, style = BirdyType.sansCaption)
        }
        Text(stringResource(R.string.species_count, section.speciesCount), Modifier.background(BirdyColors.accent.copy(alpha = 0.10f), CircleShape).padding(horizontal = 9.dp, vertical = 6.dp), color = BirdyColors.accent, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
    }
    // The 66dp start inset equals the 10dp row padding plus the 56dp day column, so the divider
    // lines up under the text column.
    HorizontalDivider(Modifier.padding(start = 66.dp), color = BirdyColors.secondaryText.copy(alpha = 0.12f))
}

private fun year(section: DaySection): Int = year(section.date)

/**
 * A fresh Calendar uses the default time zone, so a timestamp near midnight can fall in a
 * different year than it does in UTC. The year tabs follow the device zone.
 */
private fun year(timestamp: Long): Int = Calendar.getInstance().run { timeInMillis = timestamp; get(Calendar.YEAR) }

/**
 * group.month is 1-based while Calendar months are 0-based, so month 3 becomes index 2 and formats
 * as "March" in English. clear() resets all fields first, so no current time-of-day carries over.
 */
internal fun monthLabel(group: FootprintMonthGroup, locale: Locale): String = Calendar.getInstance().run { clear(); set(group.year, group.month - 1, 1); SimpleDateFormat("MMMM", locale).format(time) }

/**
 * The fixed US locale and numeric pattern keep these IDs in ASCII digits on every device, for use
 * in test tags.
 */
private fun stableDateId(value: Long): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(value))
