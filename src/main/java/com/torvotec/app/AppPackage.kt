/*
 * Maps three TurboModule names to their Kotlin implementations. A module is built only when React
 * Native asks for it by name, and the info provider describes all three up front. Each name string
 * has to equal the matching spec's NAME, since any other name gets null from getModule.
 */
package com.torvotec.app

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider
import com.torvotec.app.custody.MovementConfirmationModule
import com.torvotec.app.custody.SessionCustodyModule
import com.torvotec.app.ota.BundleUpdatesModule

/** Hands the app's TurboModules to React Native by the names in their @ReactModule. */
class AppPackage : BaseReactPackage() {
  override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? =
    when (name) {
      "NativeSessionCustody" -> SessionCustodyModule(reactContext)
      "NativeMovementConfirmation" -> MovementConfirmationModule(reactContext)
      "NativeBundleUpdates" -> BundleUpdatesModule(reactContext)
      else -> null
    }

  /**
   * The keys are the same three names. In each ReactModuleInfo the last argument is true, which
   * StartTest reads back as isTurboModule, and the other flags stay false.
   */
  override fun getReactModuleInfoProvider() = ReactModuleInfoProvider {
    mapOf(
      "NativeSessionCustody" to SessionCustodyModule::class.java,
      "NativeMovementConfirmation" to MovementConfirmationModule::class.java,
      "NativeBundleUpdates" to BundleUpdatesModule::class.java,
    ).mapValues { (name, type) -> ReactModuleInfo(name, type.name, false, false, false, true) }
  }
}
