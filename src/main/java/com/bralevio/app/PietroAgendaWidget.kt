/*
 * Draws the BraleVio agenda as a Glance home-screen widget. provideGlance resolves the platform
 * widget id, reads the shared snapshot and this instance's settings once, then hands them to
 * PietroWidgetContent, which picks a layout from the height being composed: a single compact row,
 * a header with a few rows, or a scrollable list grouped under day headings. Rows come from
 * PietroWidgetStore.filteredItems, honor private mode and the detail level, and open MainActivity
 * with the item's deep link when tapped. Every color is a day/night pair, so the widget follows
 * the system theme.
 */
package com.bralevio.app

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.GlanceTheme
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.LocalSize
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.appwidget.cornerRadius
import androidx.glance.appwidget.lazy.LazyColumn
import androidx.glance.appwidget.provideContent
import androidx.glance.background
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class PietroAgendaWidget : GlanceAppWidget() {
  /**
   * Glance composes the content for each listed size and shows the best fit for the space the
   * launcher gives; the heights 90, 160 and 220 dp land in the three bands PietroWidgetContent
   * switches on (under 110, 110 to 174, 175 and up).
   */
  override val sizeMode =
      SizeMode.Responsive(
          setOf(
              DpSize(140.dp, 90.dp),
              DpSize(140.dp, 160.dp),
              DpSize(200.dp, 160.dp),
              DpSize(220.dp, 220.dp),
              DpSize(300.dp, 220.dp),
          ),
      )

  /**
   * Everything the widget shows is read before provideContent, so a render reflects the data at
   * this call; new data appears only after another update, such as the updateAll issued by
   * PietroWidgetCacheModule after each write.
   */
  override suspend fun provideGlance(context: Context, id: GlanceId) {
    val appWidgetId =
        try {
          GlanceAppWidgetManager(context).getAppWidgetId(id)
        } catch (_: Throwable) {
          // If the id cannot be resolved, settings are read for the invalid id instead of failing
          // the render.
          AppWidgetManager.INVALID_APPWIDGET_ID
        }
    // The snapshot is shared by every widget instance, while settings are looked up per
    // appWidgetId so each placed widget keeps its own mode and detail level.
    val snapshot = PietroWidgetStore.readSnapshot(context)
    val settings = PietroWidgetStore.readSettings(context, appWidgetId)

    provideContent {
      GlanceTheme { PietroWidgetContent(context, snapshot, settings) }
    }
  }
}

/**
 * Each text and surface color is a day/night pair that Glance resolves against the system night
 * mode.
 */
private fun widgetTextColor(): ColorProvider = androidx.glance.color.ColorProvider(
    day = Color(0xFF1C1C1E),
    night = Color(0xFFF5F5F7),
)

private fun widgetSecondaryColor(): ColorProvider = androidx.glance.color.ColorProvider(
    day = Color(0xFF636366),
    night = Color(0xFFB0B0B5),
)

private fun widgetBackgroundColor(): ColorProvider = androidx.glance.color.ColorProvider(
    day = Color(0x99FFF8EF),
    night = Color(0x99171411),
)

private fun widgetCardColor(): ColorProvider = androidx.glance.color.ColorProvider(
    day = Color(0xE8FFFFFF),
    night = Color(0xE82C2C2E),
)

/**
 * Builds the whole widget for the size currently being composed. The item limit and the compact
 * and large flags all come from that height, and the empty-state text depends on whether no
 * snapshot exists at all (null) or a snapshot only yielded no items.
 */
@Composable
private fun PietroWidgetContent(
    context: Context,
    snapshot: PietroWidgetSnapshot?,
    settings: PietroWidgetSettings,
) {
    val size = LocalSize.current
    // Number of items shown depends on the widget height.
    val limit = when {
        size.height < 110.dp -> 1
        size.height >= 175.dp -> 20
        else -> 4
    }
    val items = PietroWidgetStore.filteredItems(snapshot, settings, limit)
    val compact = size.height < 110.dp
    // The scrolling, day-grouped layout also needs a mode other than next or compact; a tall
    // widget in those modes falls through to the plain column, still with the limit of 20 passed
    // to filteredItems.
    val large = size.height >= 175.dp && settings.mode != "next" && settings.mode != "compact"

    val rootModifier = GlanceModifier
        .fillMaxSize()
        .background(widgetBackgroundColor())
        .cornerRadius(22.dp)

    if (large) {
        Column(modifier = rootModifier.padding(horizontal = 12.dp, vertical = 10.dp)) {
            PietroWidgetHeader(settings)
            Spacer(GlanceModifier.height(8.dp))
            // defaultWeight lets the list take whatever height remains under the header, and the
            // LazyColumn scrolls when the rows do not fit.
            LazyColumn(modifier = GlanceModifier.fillMaxWidth().defaultWeight()) {
                // groupBy keeps dates in the order they first occur and keeps item order within
                // each date, so every date gets one heading followed by all its items even when
                // they are not adjacent in the list.
                when {
                    snapshot == null -> item(content = ComposableSingletonsPietroAgendaWidget.noSnapshotItem)
                    items.isEmpty() -> item {
                        EmptyWidgetText(if (settings.mode == "today") "No hay nada más para hoy." else "No hay próximos eventos.")
                    }
                    else -> items.groupBy { it.dateKey }.forEach { (dateKey, dayItems) ->
                        item {
                            PietroDayHeading(dateKey)
                        }
                        // Each row's item id is derived from the hash of the item's id rather than
                        // from its position.
                        items(
                            count = dayItems.size,
                            itemId = { index -> dayItems[index].id.hashCode().toLong() },
                        ) { index ->
                            Column {
                                PietroWidgetRow(context, dayItems[index], settings, compact = false)
                                // The gap follows every row, including the last of a day, so it
                                // also separates that day from the next heading.
                                Spacer(GlanceModifier.height(11.dp))
                            }
                        }
                    }
                }
            }
        }
    } else {
        // The compact layout uses tighter padding and drops the header so a single row fits in the
        // smallest height band.
        Column(modifier = rootModifier.padding(if (compact) 10.dp else 14.dp)) {
            if (!compact) {
                PietroWidgetHeader(settings)
                Spacer(GlanceModifier.height(6.dp))
            }
            when {
                snapshot == null -> EmptyWidgetText("Abrí BraleVio para preparar tu agenda.")
                items.isEmpty() -> EmptyWidgetText(
                    if (settings.mode == "today") "No hay nada más para hoy." else "No hay próximos eventos.",
                )
                else -> items.forEachIndexed { index, item ->
                    PietroWidgetRow(context, item, settings, compact)
                    // Gaps only go between rows, so nothing trails the last one.
                    if (index < items.lastIndex) Spacer(GlanceModifier.height(9.dp))
                }
            }
        }
    }
}

/**
 * Lays out the logo and app name on the left and the mode label on the right; the weighted spacer
 * absorbs the free width between them.
 */
@Composable
private fun PietroWidgetHeader(settings: PietroWidgetSettings) {
    Row(modifier = GlanceModifier.fillMaxWidth()) {
        Image(
            provider = ImageProvider(R.drawable.bralevio_widget_mark),
            contentDescription = "BraleVio",
            modifier = GlanceModifier.size(20.dp),
        )
        Text(
            text = "BraleVio",
            modifier = GlanceModifier.padding(start = 5.dp),
            style = TextStyle(
                color = ColorProvider(Color(0xFFE59435)),
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
            ),
        )
        Spacer(GlanceModifier.defaultWeight())
        // Any mode other than the three known values, including an unset or unexpected one, is
        // labeled Agenda.
        val modeLabel = when (settings.mode) {
            "today" -> "Hoy"
            "next" -> "Siguiente"
            "compact" -> "Compacta"
            else -> "Agenda"
        }
        Text(
            text = modeLabel,
            style = TextStyle(
                color = widgetSecondaryColor(),
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
            ),
        )
    }
}

/**
 * Turns a yyyy-MM-dd date key into an uppercase Spanish heading, prefixed with HOY or MAÑANA when
 * the date is today or tomorrow, and falls back to the raw key when it cannot be parsed.
 */
@Composable
private fun PietroDayHeading(dateKey: String) {
    val locale = Locale.forLanguageTag("es-AR")
    // Parsing is strict and uses a fixed locale, so it does not depend on the device locale and an
    // out-of-range month or day yields null instead of rolling into another date.
    val inputFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { isLenient = false }
    val date = runCatching { inputFormat.parse(dateKey) }.getOrNull()
    // Today and tomorrow are taken when the heading is composed, so the HOY and MAÑANA prefixes
    // only move on the next render; adding one to DAY_OF_YEAR rolls over into the next year at
    // year end.
    val today = Calendar.getInstance()
    val tomorrow = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, 1) }
    val dayFormat = SimpleDateFormat("EEEE d", locale)
    val fullFormat = SimpleDateFormat("EEEE d 'de' MMMM", locale)
    val label = when {
        date == null -> dateKey
        date.isSameDay(today) -> "HOY · ${dayFormat.format(date).uppercase(locale)}"
        date.isSameDay(tomorrow) -> "MAÑANA · ${dayFormat.format(date).uppercase(locale)}"
        else -> fullFormat.format(date).uppercase(locale)
    }
    Text(
        text = label,
        modifier = GlanceModifier.padding(top = 6.dp, bottom = 7.dp),
        style = TextStyle(
            color = widgetSecondaryColor(),
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
        ),
    )
}

/**
 * Compares era, year and day of year in the default calendar and time zone, ignoring the time of
 * day; the date key was parsed in that same default zone, so its midnight falls on the intended
 * local day.
 */
private fun Date.isSameDay(other: Calendar): Boolean {
    val candidate = Calendar.getInstance().apply { time = this@isSameDay }
    return candidate.get(Calendar.ERA) == other.get(Calendar.ERA) &&
        candidate.get(Calendar.YEAR) == other.get(Calendar.YEAR) &&
        candidate.get(Calendar.DAY_OF_YEAR) == other.get(Calendar.DAY_OF_YEAR)
}

/**
 * Internal rather than private because the shared item lambda in
 * ComposableSingletonsPietroAgendaWidget calls it.
 */
@Composable
internal fun EmptyWidgetText(text: String) {
    Text(
        text = text,
        style = TextStyle(
            color = widgetSecondaryColor(),
            fontSize = 13.sp,
        ),
    )
}

/**
 * Draws one tappable card for an item: a colored dot, the time label, the title and, outside
 * compact mode, one line of details.
 */
@Composable
private fun PietroWidgetRow(
    context: Context,
    item: PietroWidgetItem,
    settings: PietroWidgetSettings,
    compact: Boolean,
) {
    // Private mode replaces the title with a generic Recordatorio or Evento chosen by kind,
    // suppresses details and greys the dot, so nothing of the item's content is shown.
    val privateText = if (item.kind == "reminder") "Recordatorio" else "Evento"
    val title = if (settings.privateMode) privateText else item.title
    // Details list the calendar name, the location and, only at the expanded level, the notes,
    // dropping blank or missing ones and keeping the first two; with all three present under
    // expanded, the result is calendar · location and the notes are left out. An empty result
    // becomes null so no detail line is drawn.
    val details = if (settings.privateMode || settings.detail == "minimal") {
        null
    } else {
        listOfNotNull(
            item.calendarName?.takeIf(String::isNotBlank),
            if (settings.detail != "minimal") item.location?.takeIf(String::isNotBlank) else null,
            if (settings.detail == "expanded") item.notes?.takeIf(String::isNotBlank) else null,
        ).take(2).joinToString(" · ").takeIf(String::isNotBlank)
    }
    // The explicit MainActivity target with ACTION_VIEW carries the item's deep link as the intent
    // data; NEW_TASK is needed to start an activity from outside an activity context, and
    // CLEAR_TOP closes activities above an existing MainActivity in that task.
    val launchIntent = Intent(Intent.ACTION_VIEW, Uri.parse(item.deepLink), context, MainActivity::class.java).apply {
        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
    }
    val dotColor = if (settings.privateMode) {
        widgetSecondaryColor()
    } else {
        // Any failure to parse the item's color string, such as an empty or malformed value, falls
        // back to the secondary color instead of breaking the render.
        runCatching { ColorProvider(Color(android.graphics.Color.parseColor(item.color))) }
            .getOrElse { widgetSecondaryColor() }
    }

    Row(
        modifier = GlanceModifier
            .fillMaxWidth()
            .background(widgetCardColor())
            .cornerRadius(16.dp)
            .padding(horizontal = if (compact) 8.dp else 10.dp, vertical = if (compact) 6.dp else 8.dp)
            .clickable(actionStartActivity(launchIntent)),
    ) {
        Text(
            text = "●",
            modifier = GlanceModifier.padding(end = 5.dp),
            style = TextStyle(color = dotColor, fontSize = 9.sp),
        )
        // An item with a blank time label shows a bullet in its place.
        Text(
            text = item.timeLabel.ifBlank { "•" },
            modifier = GlanceModifier.padding(end = 8.dp),
            style = TextStyle(
                color = widgetSecondaryColor(),
                fontSize = if (compact) 11.sp else 12.sp,
                fontWeight = FontWeight.Medium,
            ),
        )
        Column {
            Text(
                text = title,
                style = TextStyle(
                    color = widgetTextColor(),
                    fontSize = if (compact) 13.sp else 14.sp,
                    fontWeight = FontWeight.Medium,
                ),
                maxLines = 1,
            )
            // Titles and details are limited to one line each, and the detail line is never shown
            // in the compact layout.
            if (!compact && details != null) {
                Text(
                    text = details,
                    style = TextStyle(color = widgetSecondaryColor(), fontSize = 11.sp),
                    maxLines = 1,
                )
            }
        }
    }
}
