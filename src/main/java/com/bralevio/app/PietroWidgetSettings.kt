/*
 * Display options for one widget, as PietroWidgetStore reads and saves them.
 */
package com.bralevio.app

data class PietroWidgetSettings(
  val mode: String,
  val detail: String,
  val privateMode: Boolean,
  val maxItems: Int,
  val calendarIds: Set<String>,
)
