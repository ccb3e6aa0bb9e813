/*
 * Hosts the React Native root view. The activity names the JS component registered as "main" and
 * hands rendering to the default delegate, with Fabric on or off as the new-architecture entry
 * point sets it.
 */
package com.torvotec.app

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint.fabricEnabled
import com.facebook.react.defaults.DefaultReactActivityDelegate

class MainActivity : ReactActivity() {
  /** The component the JS app registers. */
  override fun getMainComponentName(): String = "main"

  override fun createReactActivityDelegate(): ReactActivityDelegate =
    DefaultReactActivityDelegate(this, mainComponentName, fabricEnabled)
}
