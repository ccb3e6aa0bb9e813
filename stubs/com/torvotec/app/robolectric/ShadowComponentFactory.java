/*
 * Stand-in, for Robolectric only: Fabric's component factory is native code that can't load on
 * this JVM; its hybrid part becomes an empty HybridData so that MainActivity can come up.
 */
package com.torvotec.app.robolectric;

import com.facebook.jni.HybridData;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.facebook.react.fabric.ComponentFactory", isInAndroidSdk = false)
public class ShadowComponentFactory {
  @Implementation
  protected static HybridData initHybrid() {
    return new HybridData();
  }
}
