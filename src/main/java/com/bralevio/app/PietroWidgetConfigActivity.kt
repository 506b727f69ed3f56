/*
 * Builds a settings form in code for one home-screen widget instance, prefilled from that widget's
 * stored settings and the last stored calendar snapshot. onCreate reads the widget id, defaults
 * the result to canceled, then adds view pickers, a count picker, a privacy box and one checkbox
 * per snapshot calendar. Save gathers the choices into PietroWidgetSettings and stores them under
 * the widget id. It then refreshes every PietroAgendaWidget and returns RESULT_OK with the id.
 */
package com.bralevio.app

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.glance.appwidget.updateAll
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PietroWidgetConfigActivity : Activity() {
    private var appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID
    /**
     * Pairs each calendar id with its checkbox, in snapshot order; stays empty when the snapshot
     * has no calendars.
     */
    private val calendarChecks = mutableListOf<Pair<String, CheckBox>>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The host receives canceled unless save later replaces this with RESULT_OK, so backing
        // out or an early finish leaves the widget unconfigured.
        setResult(RESULT_CANCELED)
        appWidgetId = intent?.extras?.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
            ?: AppWidgetManager.INVALID_APPWIDGET_ID
        // Without a valid id there is no key to store settings under, so the activity closes with
        // the canceled result.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) { finish(); return }

        val snapshot = PietroWidgetStore.readSnapshot(this)
        val current = PietroWidgetStore.readSettings(this, appWidgetId)

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(22), dp(18), dp(22), dp(28))
        }
        val scroll = ScrollView(this).apply { addView(root) }
        setContentView(scroll)

        root.addView(title("Configurar BraleVio", 24f))

        root.addView(label("Vista"))
        val modeValues = listOf("upcoming", "today", "compact", "next", "list")
        val mode = spinner(listOf("Próximos eventos", "Hoy", "Agenda compacta", "Siguiente evento", "Lista de eventos"))
        // modeValues and the label list must keep the same order; an unknown stored mode gives
        // indexOf -1 and falls back to position 0, "upcoming".
        mode.setSelection(modeValues.indexOf(current.mode).takeIf { it >= 0 } ?: 0)
        root.addView(mode)

        root.addView(label("Detalle"))
        val detailValues = listOf("minimal", "normal", "expanded")
        val detail = spinner(listOf("Mínimo · hora + título", "Normal · calendario/ubicación", "Ampliado · incluye notas breves"))
        // An unknown stored detail falls back to position 1, "normal".
        detail.setSelection(detailValues.indexOf(current.detail).takeIf { it >= 0 } ?: 1)
        root.addView(detail)

        root.addView(label("Cantidad de elementos"))
        val max = NumberPicker(this).apply {
            minValue = 1
            maxValue = 30
            // Starts at the stored count, which readSettings keeps within the picker's 1 to 30.
            value = current.maxItems
            wrapSelectorWheel = false
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(88))
        }
        root.addView(max)

        val privacy = CheckBox(this).apply {
            text = getString(R.string.pietro_widget_privacy)
            isChecked = current.privateMode
            setPadding(0, dp(8), 0, dp(8))
        }
        root.addView(privacy)

        root.addView(label("Calendarios"))
        // Covers both a missing snapshot and an empty calendar list, showing only the sync hint.
        if (snapshot?.calendars.isNullOrEmpty()) {
            root.addView(TextView(this).apply {
                text = getString(R.string.pietro_widget_sync_hint)
                textSize = 14f
                setPadding(0, dp(4), 0, dp(10))
            })
        } else {
            val selectedIds = current.calendarIds
            snapshot!!.calendars.forEach { calendar ->
                val check = CheckBox(this).apply {
                    text = calendar.name
                    // An empty stored set means all calendars, so every box starts checked; a
                    // stored set of {"a"} with calendars a and b checks only a.
                    isChecked = selectedIds.isEmpty() || selectedIds.contains(calendar.id)
                    setPadding(0, dp(2), 0, dp(2))
                }
                calendarChecks += calendar.id to check
                root.addView(check)
            }
        }

        val save = Button(this).apply {
            text = getString(R.string.pietro_widget_save)
            isAllCaps = false
            setOnClickListener {
                val checked = calendarChecks.filter { it.second.isChecked }.map { it.first }.toSet()
                // The at-least-one rule applies only when checkboxes exist; with none listed, the
                // empty set is saved and means all.
                if (calendarChecks.isNotEmpty() && checked.isEmpty()) {
                    Toast.makeText(this@PietroWidgetConfigActivity, "Elegí al menos un calendario.", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                val allIds = calendarChecks.map { it.first }.toSet()
                // With 3 of 3 boxes ticked calendarIds is stored empty; with 2 of 3 it stores
                // those two ids.
                val settings = PietroWidgetSettings(
                    mode = modeValues[mode.selectedItemPosition],
                    detail = detailValues[detail.selectedItemPosition],
                    privateMode = privacy.isChecked,
                    maxItems = max.value,
                    // An empty set stands for "all calendars"
                    calendarIds = if (checked == allIds) emptySet() else checked
                )
                // Settings are written before the refresh below so the redraw can read them.
                PietroWidgetStore.saveSettings(this@PietroWidgetConfigActivity, appWidgetId, settings)
                // Blocks a second tap from saving and launching another refresh while this one
                // runs.
                isEnabled = false
                CoroutineScope(Dispatchers.Main).launch {
                    // Refresh failures are swallowed, so the result is still set and the activity
                    // still finishes.
                    runCatching { PietroAgendaWidget().updateAll(this@PietroWidgetConfigActivity) }
                    setResult(RESULT_OK, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId))
                    finish()
                }
            }
        }
        root.addView(save, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(54)).apply { topMargin = dp(20) })
    }

    private fun title(text: String, size: Float) = TextView(this).apply {
        this.text = text
        textSize = size
        gravity = Gravity.START
        setPadding(0, 0, 0, dp(16))
    }

    private fun label(text: String) = TextView(this).apply {
        this.text = text
        textSize = 14f
        setPadding(0, dp(12), 0, dp(6))
    }

    private fun spinner(items: List<String>) = Spinner(this).apply {
        adapter = ArrayAdapter(this@PietroWidgetConfigActivity, android.R.layout.simple_spinner_dropdown_item, items)
        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(52))
    }

    /**
     * Converts dp to pixels, truncating: 22 dp at density 2.75 gives 60.5, stored as 60.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
}
