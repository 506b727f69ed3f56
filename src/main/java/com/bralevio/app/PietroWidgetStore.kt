/*
 * Keeps widget data in two SharedPreferences files: one cached JSON snapshot of calendars and
 * items, and settings for each widget under keys built from its id. readSnapshot parses the
 * snapshot, the settings methods read, write and delete one widget's keys, and filteredItems
 * applies a widget's settings and a size limit to pick the items shown.
 */
package com.bralevio.app

import android.content.Context
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.min

object PietroWidgetStore {
  private const val CACHE_PREFS = "bralevio_widget_cache"
  const val SETTINGS_PREFS = "bralevio_widget_settings"
  private const val SNAPSHOT_KEY = "snapshot_v1"

  /**
   * Keys look like "widget_7_mode", and clearSettings finds every key of one widget by this same
   * prefix.
   */
  private fun key(widgetId: Int, field: String): String = "widget_${widgetId}_$field"

  fun readSnapshot(context: Context): PietroWidgetSnapshot? {
    // An absent snapshot returns null, and so does any exception while parsing, because
    // runCatching ends in getOrNull.
    val raw = context.getSharedPreferences(CACHE_PREFS, Context.MODE_PRIVATE).getString(SNAPSHOT_KEY, null) ?: return null
    return runCatching {
      val json = JSONObject(raw)
      val calendarsJson = json.optJSONArray("calendars")
      val calendars = buildList {
        for (index in 0 until (calendarsJson?.length() ?: 0)) {
          val value = calendarsJson?.optJSONObject(index) ?: continue
          val id = value.optString("id")
          if (id.isNotBlank()) add(PietroWidgetCalendar(id, value.optString("name", "BraleVio"), value.optString("color", "#E59435")))
        }
      }
      val itemsJson = json.optJSONArray("items")
      val items = buildList {
        for (index in 0 until (itemsJson?.length() ?: 0)) {
          val value = itemsJson?.optJSONObject(index) ?: continue
          val id = value.optString("id")
          val calendarId = value.optString("calendarId")
          // Entries lacking an id or calendarId are skipped; other missing fields take the
          // defaults below, and blank calendarName, location and notes become null.
          if (id.isBlank() || calendarId.isBlank()) continue
          add(
            PietroWidgetItem(
              id = id,
              kind = value.optString("kind", "event"),
              title = value.optString("title", "(Sin título)"),
              startISO = value.optString("startISO"),
              dateKey = value.optString("dateKey"),
              timeLabel = value.optString("timeLabel"),
              allDay = value.optBoolean("allDay", false),
              color = value.optString("color", "#E59435"),
              calendarId = calendarId,
              calendarName = value.optString("calendarName").takeIf { it.isNotBlank() },
              location = value.optString("location").takeIf { it.isNotBlank() },
              notes = value.optString("notes").takeIf { it.isNotBlank() },
              deepLink = value.optString("deepLink", "bralevio://mobile/calendar"),
            ),
          )
        }
      }
      PietroWidgetSnapshot(json.optString("generatedAt"), calendars, items)
    }.getOrNull()
  }

  fun readSettings(context: Context, widgetId: Int): PietroWidgetSettings {
    val prefs = context.getSharedPreferences(SETTINGS_PREFS, Context.MODE_PRIVATE)
    // Missing keys give mode "upcoming", detail "normal", private off, 20 items and no calendar
    // filter. maxItems is clamped to 1..30, so a stored 50 reads as 30, and the string set is
    // copied with toSet.
    return PietroWidgetSettings(
      mode = prefs.getString(key(widgetId, "mode"), "upcoming") ?: "upcoming",
      detail = prefs.getString(key(widgetId, "detail"), "normal") ?: "normal",
      privateMode = prefs.getBoolean(key(widgetId, "private"), false),
      maxItems = prefs.getInt(key(widgetId, "maxItems"), 20).coerceIn(1, 30),
      calendarIds = prefs.getStringSet(key(widgetId, "calendars"), emptySet())?.toSet().orEmpty(),
    )
  }

  fun saveSettings(context: Context, widgetId: Int, settings: PietroWidgetSettings) {
    // maxItems is clamped here as well, so values outside 1..30 are never stored. apply returns
    // without waiting for the disk write.
    context.getSharedPreferences(SETTINGS_PREFS, Context.MODE_PRIVATE).edit()
      .putString(key(widgetId, "mode"), settings.mode)
      .putString(key(widgetId, "detail"), settings.detail)
      .putBoolean(key(widgetId, "private"), settings.privateMode)
      .putInt(key(widgetId, "maxItems"), settings.maxItems.coerceIn(1, 30))
      .putStringSet(key(widgetId, "calendars"), settings.calendarIds)
      .apply()
  }

  fun clearSettings(context: Context, widgetId: Int) {
    val prefs = context.getSharedPreferences(SETTINGS_PREFS, Context.MODE_PRIVATE)
    // The trailing underscore stops widget 1 from matching widget 12, since "widget_12_mode" does
    // not start with "widget_1_".
    val prefix = "widget_${widgetId}_"
    prefs.edit().also { editor ->
      prefs.all.keys.filter { it.startsWith(prefix) }.forEach(editor::remove)
    }.apply()
  }

  fun filteredItems(snapshot: PietroWidgetSnapshot?, settings: PietroWidgetSettings, sizeLimit: Int): List<PietroWidgetItem> {
    if (snapshot == null) return emptyList()
    // Today is formatted in the device's default time zone and compared as text with each dateKey,
    // so both must use yyyy-MM-dd.
    val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
    val selectedCalendars = settings.calendarIds
    return snapshot.items
      .asSequence()
      .filter { selectedCalendars.isEmpty() || selectedCalendars.contains(it.calendarId) }
      .let { items -> if (settings.mode == "today") items.filter { it.dateKey == today } else items }
      .take(min(settings.maxItems, sizeLimit.coerceAtLeast(1)).let { limit ->
        when (settings.mode) {
          "next" -> 1
          "compact" -> min(limit, 3)
          else -> limit
        }
      })
      .toList()
  }
}
