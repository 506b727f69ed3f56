/*
 * Written as React Native's Gradle plugin generates it in a real build: the autolinked package
 * list. No autolinked library is part of this app, so it holds React Native's own main package.
 */
package com.facebook.react

import android.app.Application
import com.facebook.react.shell.MainReactPackage

class PackageList(private val application: Application) {
  val packages: ArrayList<ReactPackage>
    get() = arrayListOf(MainReactPackage())
}
