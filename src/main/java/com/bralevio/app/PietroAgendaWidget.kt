package com.bralevio.app

import android.content.Context
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceId
import androidx.glance.GlanceTheme
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.provideContent

class PietroAgendaWidget : GlanceAppWidget() {
  /**
   * Glance composes the content once for each listed size and shows the best fit for the placed
   * widget.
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

  override suspend fun provideGlance(context: Context, id: GlanceId) {
    val appWidgetId =
        try {
          GlanceAppWidgetManager(context).getAppWidgetId(id)
        } catch (_: Throwable) {
          // If the id cannot be resolved, settings are read for id 0 instead of failing the
          // render.
          0
        }
    // Read once before composition, so this session renders these values until the next update.
    val snapshot = PietroWidgetStore.readSnapshot(context)
    val settings = PietroWidgetStore.readSettings(context, appWidgetId)

    provideContent {
      GlanceTheme { PietroWidgetContent(context, snapshot, settings) }
    }
  }
}
