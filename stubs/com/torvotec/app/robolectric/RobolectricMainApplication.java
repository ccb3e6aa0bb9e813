/*
 * Stand-in, for Robolectric only: React Native's native runtime (SoLoader's .so files, Hermes, JNI)
 * can't load on this JVM. This subclass puts SoLoader, NativeLoader and React Native's feature
 * flags in their test modes, then runs the real MainApplication.onCreate.
 */
package com.torvotec.app.robolectric;

import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsForTests;
import com.facebook.soloader.NativeLoaderToSoLoaderDelegate;
import com.facebook.soloader.SoLoader;
import com.facebook.soloader.nativeloader.NativeLoader;
import com.torvotec.app.MainApplication;

public class RobolectricMainApplication extends MainApplication {
  @Override
  public void onCreate() {
    SoLoader.setInTestMode();
    NativeLoader.initIfUninitialized(new NativeLoaderToSoLoaderDelegate());
    ReactNativeFeatureFlagsForTests.INSTANCE.setUp();
    super.onCreate();
  }
}
