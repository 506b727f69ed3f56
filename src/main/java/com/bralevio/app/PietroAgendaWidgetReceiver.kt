/*
 * Glance receiver for the agenda widget; when instances are removed it deletes each one's stored
 * settings before letting the base receiver run its own deletion handling.
 */
package com.bralevio.app

import android.content.Context
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

class PietroAgendaWidgetReceiver : GlanceAppWidgetReceiver() {
  override val glanceAppWidget: GlanceAppWidget = PietroAgendaWidget()

  override fun onDeleted(context: Context, appWidgetIds: IntArray) {
    appWidgetIds.forEach { PietroWidgetStore.clearSettings(context, it) }
    super.onDeleted(context, appWidgetIds)
  }
}
