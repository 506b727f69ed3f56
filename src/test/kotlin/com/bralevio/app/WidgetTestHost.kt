package com.bralevio.app

import android.appwidget.AppWidgetHostView
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.util.SizeF
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.RemoteViews
import android.widget.TextView
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.glance.ExperimentalGlanceApi
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.compose
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale

/** What the tests share: the launcher's part (placing a widget), the snapshot JavaScript writes, and the text views show. */
val context: Context get() = RuntimeEnvironment.getApplication()
private val widgets: AppWidgetManager get() = AppWidgetManager.getInstance(context)
val receiver get() = ComponentName(context, PietroAgendaWidgetReceiver::class.java)

/** WorkManager as the platform's start-up initialises it (Robolectric creates no content providers). */
fun startWorkManager() {
  val configuration = Configuration.Builder().build()
  WorkManagerImpl.setDelegate(WorkManagerImpl(context, configuration, WorkManagerTaskExecutor(configuration.taskExecutor)))
}

/** Binds widget [id] to the receiver; with [update], Android then asks the receiver to draw it. */
fun placeWidget(id: Int, update: Boolean = true) {
  shadowOf(widgets).addBoundWidget(id, AppWidgetProviderInfo().apply { provider = receiver })
  if (update) {
    context.sendBroadcast(
      Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(receiver)
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)),
    )
  }
}

/**
 * Runs the main looper and the workers until widget [id] shows [text], then ends its Glance session
 * as time would (a running session is not provided anew on update); returns all that it shows.
 */
fun awaitWidget(id: Int, text: String): List<String> {
  var shown = emptyList<String>()
  repeat(60) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    shown = shown(id)
    if (text in shown) {
      WorkManager.getInstance(context).cancelAllWork().result.get()
      return shown
    }
    Thread.sleep(50)
  }
  fail("widget $id shows $shown, not \"$text\"")
  return shown
}

/** What a launcher shows of widget [id] at a middle size (200 x 160 dp), from the views Android last got for it. */
private fun shown(id: Int): List<String> {
  val widget = ReflectionHelpers.getField<Map<Int, Any>>(shadowOf(widgets), "widgetInfos")[id] ?: return emptyList()
  val views = ReflectionHelpers.getField<RemoteViews?>(widget, "lastRemoteViews") ?: return emptyList()
  return texts(views.apply(context, AppWidgetHostView(context), null, SizeF(200f, 160f)))
}

/** Widget [id] as PietroAgendaWidget renders it at [width] x [height] dp, applied as a launcher applies it. */
@OptIn(ExperimentalGlanceApi::class)
fun render(id: Int, width: Int, height: Int): View {
  val glanceId = GlanceAppWidgetManager(context).getGlanceIdBy(id)
  val views = runBlocking { PietroAgendaWidget().compose(context, glanceId, size = DpSize(width.dp, height.dp)) }
  return views.apply(context, AppWidgetHostView(context))
}

/** A view and all views below it, parents first. */
fun allViews(view: View): List<View> =
  listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { allViews(group.getChildAt(it)) } } ?: emptyList())

/** Every text a view tree shows, list rows included (read through their adapter). */
fun texts(view: View): List<String> = when (view) {
  is TextView -> listOf(view.text.toString())
  is AdapterView<*> -> (0 until view.adapter.count).flatMap { texts(view.adapter.getView(it, null, view)) }
  is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
  else -> emptyList()
}

fun dateKey(daysFromToday: Int): String =
  SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(System.currentTimeMillis() + daysFromToday * 86_400_000L))

fun item(id: String, day: Int, calendarId: String, kind: String = "event"): JSONObject =
  JSONObject()
    .put("id", id).put("kind", kind).put("title", "Title $id").put("dateKey", dateKey(day))
    .put("timeLabel", "10:00").put("allDay", false).put("color", "#3366CC")
    .put("calendarId", calendarId).put("calendarName", "Cal $calendarId")
    .put("location", "Place $id").put("notes", "Note $id").put("deepLink", "bralevio://mobile/event/$id")

fun snapshotJson(vararg items: JSONObject): String =
  JSONObject()
    .put("generatedAt", "2026-12-16T08:00:00Z")
    .put("calendars", JSONArray(listOf("a", "b").map { JSONObject().put("id", it).put("name", "Cal $it").put("color", "#3366CC") }))
    .put("items", JSONArray(items.toList()))
    .toString()

fun storeSnapshot(json: String) {
  context.getSharedPreferences(PietroWidgetCacheModule.PREFS, Context.MODE_PRIVATE).edit()
    .putString(PietroWidgetCacheModule.SNAPSHOT_KEY, json).commit()
}
