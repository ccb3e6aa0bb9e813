/*
 * Checks that the app boots through its real entry points. Launching MainActivity makes the host
 * resolve the bundle path, which removes an active-release record whose bundle file is absent. The
 * package registered by MainApplication's host serves each of its three modules under the name it
 * declares.
 */
package com.torvotec.app

import androidx.lifecycle.Lifecycle
import com.facebook.react.bridge.NativeModule
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StartTest {
  @Test
  fun theAppStartsAndItsHostAsksForTheBundle() {
    val app = RuntimeEnvironment.getApplication()
    assertTrue(app is MainApplication)
    // An active release whose bundle is missing: asking resolveBundlePath discards it.
    val active = File(app.filesDir, "ota/active.json").apply { parentFile!!.mkdirs() }
    active.writeText("""{"releaseId":3,"healthy":false,"pendingLaunches":0}""")

    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    assertEquals(Lifecycle.State.RESUMED, activity.lifecycle.currentState)
    // The record can only be gone if the host asked for the bundle file during activity setup,
    // because bundlePath is lazy.
    assertFalse(active.exists())
  }

  @Test
  fun theRegisteredPackageHandsOutEachModuleByName() {
    val harness = Harness()
    val infos = Harness.hostPackages(harness.app as MainApplication).filterIsInstance<AppPackage>().single()
      .getReactModuleInfoProvider().getReactModuleInfos()
    assertEquals(setOf("NativeSessionCustody", "NativeMovementConfirmation", "NativeBundleUpdates"), infos.keys)
    for ((name, info) in infos) {
      assertTrue(info.isTurboModule)
      // Builds each module through the harness and compares its getName with the key the info
      // provider listed.
      assertEquals(name, harness.module<NativeModule>(name).name)
    }
  }
}
