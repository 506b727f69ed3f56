/*
 * One widget agenda entry: start as ISO text and day key, display label, calendar info, optional
 * location and notes, and an open link.
 */
package com.bralevio.app

data class PietroWidgetItem(
    val id: String,
    val kind: String,
    val title: String,
    val startISO: String,
    val dateKey: String,
    val timeLabel: String,
    val allDay: Boolean,
    val color: String,
    val calendarId: String,
    val calendarName: String?,
    val location: String?,
    val notes: String?,
    val deepLink: String,
)
