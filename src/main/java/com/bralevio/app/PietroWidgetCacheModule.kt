/*
 * Native module that lets JavaScript store, clear and read a JSON snapshot string kept under a
 * single key in a private SharedPreferences file. Writes and clears share persistAndReload: the
 * edit is committed synchronously, then every placed PietroAgendaWidget is updated from a
 * coroutine on the main dispatcher, and the promise settles after that attempt. Reads return the
 * stored string directly.
 */
package com.bralevio.app

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.glance.appwidget.updateAll
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PietroWidgetCacheModule(
    reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext) {
  override fun getName(): String = NAME

  /**
   * Applies the caller's edit, then rejects with widget_cache_write_failed if the commit returns
   * false or anything throws before the update is launched; otherwise it resolves with true after
   * the refresh attempt, so a resolved promise means the data was stored, not that the widgets
   * redrew.
   */
  private fun persistAndReload(editorAction: (SharedPreferences.Editor) -> Unit, promise: Promise) {
    try {
      val prefs = reactApplicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      val editor = prefs.edit()
      editorAction(editor)

      // commit() is synchronous so the reload below is guaranteed to read fresh data.
      if (!editor.commit()) {
        promise.reject("widget_cache_write_failed", "No se pudo persistir el cache del widget")
        return
      }

      // Refresh the widgets asynchronously; the promise resolves once the update attempt ends.
      CoroutineScope(Dispatchers.Main).launch {
        try {
          PietroAgendaWidget().updateAll(reactApplicationContext)
          Log.d(TAG, "Widget timelines updated")
        } catch (error: Throwable) {
          Log.e(TAG, "Widget update failed", error)
        } finally {
          // Always resolve, even if the widget refresh failed.
          promise.resolve(true)
        }
      }
    } catch (error: Throwable) {
      promise.reject("widget_cache_write_failed", error)
    }
  }

  @ReactMethod
  fun writeSnapshot(json: String, promise: Promise) {
    persistAndReload({ it.putString(SNAPSHOT_KEY, json) }, promise)
  }

  @ReactMethod
  fun clearSnapshot(promise: Promise) {
    persistAndReload({ it.remove(SNAPSHOT_KEY) }, promise)
  }

  /**
   * Resolves with the stored JSON, or null when nothing has been written or the snapshot was
   * cleared.
   */
  @ReactMethod
  fun readSnapshot(promise: Promise) {
    try {
      promise.resolve(
          reactApplicationContext
              .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
              .getString(SNAPSHOT_KEY, null),
      )
    } catch (error: Throwable) {
      promise.reject("widget_cache_read_failed", error)
    }
  }

  companion object {
    const val NAME = "PietroWidgetCache"
    private const val TAG = "PietroWidgetCache"
    const val PREFS = "bralevio_widget_cache"
    const val SNAPSHOT_KEY = "snapshot_v1"
  }
}
