/*
 * Sets up React Native for the process. The host lists the core package and AppPackage, loads the
 * JS bundle from the path BundleLoader resolves, and takes developer support and engine flags from
 * the build config. onCreate initialises SoLoader before it loads the new-architecture entry
 * point. The bundle path is lazy, so BundleLoader runs the first time the host asks for the bundle
 * file.
 */
package com.torvotec.app

import android.app.Application
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactHost.getDefaultReactHost
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.shell.MainReactPackage
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.soloader.SoLoader
import com.torvotec.app.ota.BundleLoader

open class MainApplication : Application(), ReactApplication {
  /** Asked once per process start: each call counts a launch of an OTA bundle. */
  private val bundlePath by lazy { BundleLoader.resolveBundlePath(this) }

  override val reactNativeHost: ReactNativeHost =
    object : DefaultReactNativeHost(this) {
      override fun getPackages(): List<ReactPackage> = listOf(MainReactPackage(), AppPackage())

      override fun getJSMainModuleName(): String = "index"

      // This getter reads the lazy value, so resolveBundlePath runs at most once, however often
      // the host asks. StartTest relies on this call to discard a release record.
      override fun getJSBundleFile(): String? = bundlePath

      override fun getUseDeveloperSupport(): Boolean = BuildConfig.DEBUG

      override val isNewArchEnabled: Boolean = BuildConfig.IS_NEW_ARCHITECTURE_ENABLED
      override val isHermesEnabled: Boolean = BuildConfig.IS_HERMES_ENABLED
    }

  override val reactHost: ReactHost
    get() = getDefaultReactHost(applicationContext, reactNativeHost)

  override fun onCreate() {
    super.onCreate()
    SoLoader.init(this, OpenSourceMergedSoMapping)
    if (BuildConfig.IS_NEW_ARCHITECTURE_ENABLED) {
      DefaultNewArchitectureEntryPoint.load()
    }
  }
}
