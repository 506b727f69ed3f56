/*
 * Checks the app's start as the JVM can reach it, and the native modules that JavaScript calls. It
 * reads the packaged manifest and launch intent. It builds PietroWidgetCachePackage's modules
 * keyed by name and drives them with promises that record how they settle. The cache test writes,
 * reads and clears the snapshot, and waits for widget 7 to redraw after each change.
 */
package com.bralevio.app

import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.PackageList
import com.facebook.react.shell.MainReactPackage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.lang.reflect.Proxy

/** The app's start as far as the JVM reaches it, and the modules JavaScript calls. */
@RunWith(RobolectricTestRunner::class)
class ReactBridgeTest {
  private val ANDROID = "http://schemas.android.com/apk/res/android"

  /**
   * base is the context the modules see; failedWriteRejects passes one whose storage throws.
   */
  private fun modules(base: Context = context) =
    PietroWidgetCachePackage().createNativeModules(BridgeReactContext(base)).associateBy { it.name }

  /** A promise as React Native's bridge hands it in; what it settled with lands in [settled]. */
  private val settled = mutableListOf<Any?>()
  /**
   * Resolve records its first argument; reject records all its arguments as one list.
   */
  private fun promise() = PromiseImpl({ settled += it.firstOrNull() }, { settled.add(it.toList()) })

  @Test
  fun appStartIsJoined() {
    val packages = context.packageManager
    val manifest = context.assets.openXmlResourceParser("AndroidManifest.xml")
    while (manifest.name != "application") manifest.next()
    // The manifest names the application relative to the package, so the package name joined to it
    // must spell MainApplication's class name.
    assertEquals(MainApplication::class.java.name, context.packageName + manifest.getAttributeValue(ANDROID, "name"))
    assertEquals(MainActivity::class.java.name, packages.getLaunchIntentForPackage(context.packageName)!!.component!!.className)
    // The component name JavaScript registers must match the one MainActivity asks for.
    assertEquals("CalendarPrototype", MainActivity().reactActivityDelegate.mainComponentName)
    assertEquals(listOf(MainReactPackage::class.java), PackageList(MainApplication()).packages.map { it.javaClass })
  }

  @Test
  fun javaScriptKeepsTheWidgetAgenda() {
    startWorkManager()
    placeWidget(7)
    awaitWidget(7, "Abrí BraleVio para preparar tu agenda.")
    val cache = modules()["PietroWidgetCache"] as PietroWidgetCacheModule
    val json = snapshotJson(item("t1", 0, "a"), item("t2", 0, "b"))
    cache.writeSnapshot(json, promise())
    assertTrue(awaitWidget(7, "Title t1").containsAll(listOf("Title t1", "Title t2")))
    cache.readSnapshot(promise())
    cache.clearSnapshot(promise())
    awaitWidget(7, "Abrí BraleVio para preparar tu agenda.")
    cache.readSnapshot(promise())
    // Write and clear resolve true. The read after the write returns the same JSON string, and the
    // read after the clear resolves null.
    assertEquals(listOf(true, json, true, null), settled)
  }

  @Test
  fun failedWriteRejects() {
    val broken = object : ContextWrapper(context) {
      // Returning itself keeps the module on this wrapper, whose storage throws, instead of the
      // working application context.
      override fun getApplicationContext() = this
      override fun getSharedPreferences(name: String?, mode: Int): SharedPreferences = throw IllegalStateException("storage unavailable")
    }
    val codes = mutableListOf<Any?>()
    // Records the name and first argument of any call on the promise, so a resolve would show as
    // well as a reject.
    val recorder = Proxy.newProxyInstance(Promise::class.java.classLoader, arrayOf(Promise::class.java)) { _, method, args ->
      codes += method.name to args?.firstOrNull()
      null
    } as Promise
    (modules(broken)["PietroWidgetCache"] as PietroWidgetCacheModule).writeSnapshot("{}", recorder)
    // Exactly one call is made: a reject with this code.
    assertEquals(listOf("reject" to "widget_cache_write_failed"), codes)
  }

  @Test
  fun metadataReachesJavaScriptThroughThePackage() {
    val reactContext = BridgeReactContext(context)
    val modules = modules()
    assertEquals(setOf("PietroWidgetCache", "PietroAppMetadata"), modules.keys)
    val metadata = modules["PietroAppMetadata"] as ReactContextBaseJavaModule
    assertEquals(mapOf("distributionChannel" to "direct", "versionName" to "1.0.6", "versionCode" to 7), metadata.constants)
    // The package supplies native modules only and no view managers.
    assertTrue(PietroWidgetCachePackage().createViewManagers(reactContext).isEmpty())
  }
}
