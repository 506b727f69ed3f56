/*
 * Exposes fixed metadata to JavaScript as constants of the PietroAppMetadata module: the
 * distribution channel, version name and version code, all hard-coded literals.
 */
package com.bralevio.app

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule

class PietroAppMetadataModule(
    reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext) {
  override fun getName(): String = "PietroAppMetadata"

  override fun getConstants(): Map<String, Any?> =
      mutableMapOf(
          "distributionChannel" to "direct",
          "versionName" to "1.0.6",
          "versionCode" to 7,
      )
}
