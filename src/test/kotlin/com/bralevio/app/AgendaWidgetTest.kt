/*
 * Checks how the agenda widget draws one stored snapshot and what deleting a widget keeps. Most
 * tests bind widget 7 without an update broadcast, save its settings and render it through Glance
 * at a chosen size, then compare the texts it shows. The first test instead goes through Android's
 * update broadcast and WorkManager.
 */
package com.bralevio.app

import android.appwidget.AppWidgetManager
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The agenda widget, and removing one. */
@RunWith(RobolectricTestRunner::class)
class AgendaWidgetTest {
  /**
   * Two items today, with t2 a reminder, and three tomorrow, spread over calendars a and b, so
   * size, mode and calendar filter each cut a different set.
   */
  private val snapshot = snapshotJson(
    item("t1", 0, "a"), item("t2", 0, "b", kind = "reminder"),
    item("m1", 1, "a"), item("m2", 1, "b"), item("m3", 1, "a"),
  )

  private fun settings(mode: String = "upcoming", detail: String = "normal", privateMode: Boolean = false, calendarIds: Set<String> = emptySet()) =
    PietroWidgetSettings(mode, detail, privateMode, 20, calendarIds)

  /**
   * Item titles are "Title <id>", so this turns the shown texts into the ids of the shown items,
   * in order.
   */
  private fun titles(texts: List<String>) = texts.filter { it.startsWith("Title ") }.map { it.removePrefix("Title ") }

  /** Renders widget 7 with [settings] at [width] x [height] dp and returns what it shows. */
  private fun show(settings: PietroWidgetSettings, width: Int = 300, height: Int = 220): List<String> {
    // render only reads settings, so each call stores them first, and the last ones saved win for
    // widget 7.
    PietroWidgetStore.saveSettings(context, 7, settings)
    return texts(render(7, width, height))
  }

  @Test
  fun androidUpdateDrawsTheStoredSnapshot() {
    startWorkManager()
    storeSnapshot(snapshot)
    placeWidget(7)
    // awaitWidget reads the widget at 200 x 160 dp, the middle layout, so m3 is missing here as it
    // is below at that size.
    assertEquals(listOf("t1", "t2", "m1", "m2"), titles(awaitWidget(7, "Title t1")))
  }

  @Test
  fun eachSizeClassHasItsLayout() {
    storeSnapshot(snapshot)
    placeWidget(7, update = false)
    // At 140 x 90 dp only the first item shows and the "BraleVio" header is dropped.
    val short = show(settings(), 140, 90)
    assertEquals(listOf("t1"), titles(short))
    assertFalse("BraleVio" in short)
    val middle = show(settings(), 200, 160)
    assertTrue("BraleVio" in middle)
    assertEquals(listOf("t1", "t2", "m1", "m2"), titles(middle))
    val tall = show(settings())
    assertEquals(listOf("t1", "t2", "m1", "m2", "m3"), titles(tall))
    // Only the 300 x 220 dp default shows all five items, grouped under today and tomorrow
    // headings.
    assertTrue(tall.any { it.startsWith("HOY · ") } && tall.any { it.startsWith("MAÑANA · ") })
  }

  @Test
  fun modesAndCalendarFilterChooseTheItems() {
    storeSnapshot(snapshot)
    placeWidget(7, update = false)
    assertEquals(listOf("t1", "t2"), titles(show(settings(mode = "today"))))
    val next = show(settings(mode = "next"))
    assertEquals(listOf("t1"), titles(next))
    assertFalse(next.any { it.startsWith("HOY") })
    assertEquals(listOf("t1", "t2", "m1"), titles(show(settings(mode = "compact"))))
    // With an empty set both calendars show; a set of ids keeps only those, and b holds t2 and m2.
    assertEquals(listOf("t2", "m2"), titles(show(settings(calendarIds = setOf("b")))))
  }

  @Test
  fun privateModeAndDetailHideWhatTheySay() {
    storeSnapshot(snapshot)
    placeWidget(7, update = false)
    // At normal detail the calendar name and location share one line, joined by " · ".
    assertTrue("Cal a · Place t1" in show(settings(), 200, 160))
    val minimal = show(settings(detail = "minimal"), 200, 160)
    assertTrue("Title t1" in minimal)
    assertFalse(minimal.any { it.startsWith("Cal ") })
    val private = show(settings(privateMode = true), 200, 160)
    // Private mode shows a label for each item's kind in place of its title: t1 is an event, then
    // t2 a reminder.
    assertEquals(listOf("Evento", "Recordatorio"), private.filter { it == "Evento" || it == "Recordatorio" }.take(2))
    assertFalse(private.any { it.startsWith("Title") || it.startsWith("Cal ") })
  }

  @Test
  fun emptyStatesSayWhyNothingShows() {
    placeWidget(7, update = false)
    val noSnapshot = "Abrí BraleVio para preparar tu agenda."
    assertTrue(noSnapshot in show(settings()))
    assertTrue(noSnapshot in show(settings(), 200, 160))
    // The only item is tomorrow's, so "today" mode has nothing to show.
    storeSnapshot(snapshotJson(item("m1", 1, "a")))
    assertTrue("No hay nada más para hoy." in show(settings(mode = "today")))
    storeSnapshot(snapshotJson())
    assertTrue("No hay próximos eventos." in show(settings(), 200, 160))
  }

  @Test
  fun rowClickOpensMainActivityWithTheDeepLink() {
    storeSnapshot(snapshot)
    placeWidget(7, update = false)
    PietroWidgetStore.saveSettings(context, 7, settings())
    // Finds the clickable row that holds t2's title and clicks it as a launcher would.
    allViews(render(7, 200, 160)).first { it.hasOnClickListeners() && "Title t2" in texts(it) }.performClick()
    val started = shadowOf(context as android.app.Application).nextStartedActivity
    assertEquals(MainActivity::class.java.name, started.component?.className)
    assertEquals("bralevio://mobile/event/t2", started.dataString)
  }

  @Test
  fun storeReadsOnlyWellFormedSnapshots() {
    // One item has an empty id and one an empty calendar id, so only "ok" is read back.
    storeSnapshot(snapshotJson(item("ok", 0, "a"), item("", 0, "a"), item("noCalendar", 0, "")))
    assertEquals(listOf("ok"), PietroWidgetStore.readSnapshot(context)!!.items.map { it.id })
    storeSnapshot("{not json")
    // Unparseable JSON gives no snapshot at all rather than an empty one.
    assertNull(PietroWidgetStore.readSnapshot(context))
  }

  @Test
  fun deletingWidgetOneKeepsWidgetTwelve() {
    val custom = PietroWidgetSettings("today", "minimal", true, 5, setOf("a"))
    PietroWidgetStore.saveSettings(context, 1, custom)
    PietroWidgetStore.saveSettings(context, 12, custom)
    context.sendBroadcast(
      Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
        .setComponent(receiver)
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 1),
    )
    // The delete broadcast is delivered only when the main looper runs.
    shadowOf(android.os.Looper.getMainLooper()).idle()
    // Widget 1 now reads as the defaults, so its stored settings are gone. Widget 12's id also
    // begins with "1", so keeping it shows the delete reached only id 1.
    assertEquals(settings(), PietroWidgetStore.readSettings(context, 1))
    assertEquals(custom, PietroWidgetStore.readSettings(context, 12))
  }
}
