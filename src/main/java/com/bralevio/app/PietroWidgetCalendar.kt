/*
 * Holds a calendar's id, display name and color text for widget calendar lists.
 */
package com.bralevio.app

data class PietroWidgetCalendar(
    val id: String,
    val name: String,
    val color: String
)
