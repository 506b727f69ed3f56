/*
 * Calendars and items that PietroWidgetStore parses from the cached JSON.
 */
package com.bralevio.app

data class PietroWidgetSnapshot(
  val generatedAt: String,
  val calendars: List<PietroWidgetCalendar>,
  val items: List<PietroWidgetItem>,
)
