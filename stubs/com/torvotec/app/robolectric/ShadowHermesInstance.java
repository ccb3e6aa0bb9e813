/*
 * Stand-in, for Robolectric only: Hermes is native code that can't load on this JVM; its hybrid
 * part becomes an empty HybridData so that React Native's host can be built (no JS runs).
 */
package com.torvotec.app.robolectric;

import com.facebook.jni.HybridData;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.facebook.react.runtime.hermes.HermesInstance", isInAndroidSdk = false)
public class ShadowHermesInstance {
  @Implementation
  protected static HybridData initHybrid(boolean allocInOldGenBeforeTTI) {
    return new HybridData();
  }
}
