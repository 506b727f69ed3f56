/*
 * Registers the widget cache and app metadata native modules with React Native; MainApplication
 * adds this package to the host's package list. It provides no view managers.
 */
package com.bralevio.app

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class PietroWidgetCachePackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
      listOf(
          PietroWidgetCacheModule(reactContext),
          PietroAppMetadataModule(reactContext),
      )

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
      emptyList()
}
