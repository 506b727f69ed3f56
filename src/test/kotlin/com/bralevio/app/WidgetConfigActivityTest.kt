/*
 * Drives the configuration screen for widget 7. open builds the screen from an intent that carries
 * the widget id. Each test sets the form, then save taps the button and runs the looper until the
 * screen finishes. The test then checks the activity result, the settings stored for the widget
 * and, in the first test, that the placed widget redraws with them.
 */
package com.bralevio.app

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.NumberPicker
import android.widget.Spinner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Configuring a widget as the launcher opens the screen when one is placed. */
@RunWith(RobolectricTestRunner::class)
class WidgetConfigActivityTest {
  /**
   * These are what readSettings returns for a widget with nothing stored, equal to
   * AgendaWidgetTest's settings().
   */
  private val defaults = PietroWidgetSettings("upcoming", "normal", false, 20, emptySet())

  /**
   * setup takes the activity through create, start and resume, so the form is built before a test
   * reads it.
   */
  private fun open(intent: Intent = Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7)) =
    Robolectric.buildActivity(PietroWidgetConfigActivity::class.java, intent).setup().get()

  private inline fun <reified T : View> Activity.all(): List<T> = allViews(window.decorView).filterIsInstance<T>()

  private fun Activity.checkbox(text: String) = all<CheckBox>().single { it.text == text }

  /** Taps save and runs the main looper until the screen finishes (or gives up, for a refused save). */
  private fun Activity.save() {
    all<Button>().single { it.text == getString(R.string.pietro_widget_save) }.performClick()
    // The save finishes asynchronously, so this polls up to 100 rounds of 200 ms looper time. A
    // refused save never finishes and uses every round.
    repeat(100) {
      if (isFinishing) return
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
      Thread.sleep(20)
    }
  }

  @Test
  fun savingConfiguresThePlacedWidget() {
    startWorkManager()
    storeSnapshot(snapshotJson(item("t1", 0, "a"), item("t2", 0, "b")))
    placeWidget(7)
    awaitWidget(7, "Title t1")
    val screen = open()
    // With no calendar ids stored, every calendar starts checked.
    assertTrue(screen.checkbox("Cal a").isChecked && screen.checkbox("Cal b").isChecked)
    screen.checkbox(screen.getString(R.string.pietro_widget_privacy)).isChecked = true
    screen.save()
    assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
    assertEquals(7, shadowOf(screen).resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))
    // Both calendars stayed checked, yet the stored ids are empty: all checked is kept as the
    // empty set.
    assertEquals(defaults.copy(privateMode = true), PietroWidgetStore.readSettings(context, 7))
    // The redraw uses the new private mode, so a label replaces t1's title.
    awaitWidget(7, "Evento")
  }

  @Test
  fun formStartsFromStoredSettingsAndKeepsThem() {
    storeSnapshot(snapshotJson())
    val stored = PietroWidgetSettings("today", "expanded", true, 25, setOf("b"))
    PietroWidgetStore.saveSettings(context, 7, stored)
    val screen = open()
    // These are the positions for mode "today" and detail "expanded", in the order the spinners
    // appear.
    assertEquals(listOf(1, 2), screen.all<Spinner>().map { it.selectedItemPosition })
    assertEquals(25, screen.all<NumberPicker>().single().value)
    assertFalse(screen.checkbox("Cal a").isChecked)
    screen.save()
    assertEquals(stored, PietroWidgetStore.readSettings(context, 7))
  }

  @Test
  fun saveNeedsOneCalendarWhenThereAreCalendars() {
    storeSnapshot(snapshotJson())
    val screen = open()
    screen.all<CheckBox>().filter { it.text.startsWith("Cal ") }.forEach { it.isChecked = false }
    screen.save()
    // With calendars in the snapshot and none checked, save shows this toast, keeps the screen
    // open and stores nothing.
    assertEquals("Elegí al menos un calendario.", ShadowToast.getTextOfLatestToast())
    assertFalse(screen.isFinishing)
    assertEquals(defaults, PietroWidgetStore.readSettings(context, 7))
  }

  @Test
  fun withoutSnapshotOnlyTheHintShowsAndAllCalendarsAreKept() {
    PietroWidgetStore.saveSettings(context, 7, defaults.copy(calendarIds = setOf("gone")))
    val screen = open()
    assertTrue(screen.all<android.widget.TextView>().any { it.text == screen.getString(R.string.pietro_widget_sync_hint) })
    screen.save()
    // The stored id "gone" is dropped, so the empty set, meaning all calendars, is saved.
    assertEquals(defaults, PietroWidgetStore.readSettings(context, 7))
  }

  @Test
  fun withoutAWidgetIdItCancels() {
    // An intent without EXTRA_APPWIDGET_ID makes the screen finish at once with RESULT_CANCELED.
    val screen = open(Intent())
    assertTrue(screen.isFinishing)
    assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).resultCode)
  }
}
