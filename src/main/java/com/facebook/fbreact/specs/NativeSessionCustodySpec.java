/*
 * Stands in for the spec that React Native's codegen generates from the app's JS spec
 * (not part of this repository), in the form of the specs inside react-android.
 */
package com.facebook.fbreact.specs;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Subclasses implement every method below. React Native finds the module by the name getName
 * returns, and AppPackage uses the same string as its key when it builds the module.
 */
public abstract class NativeSessionCustodySpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "NativeSessionCustody";

  public NativeSessionCustodySpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public @Nonnull String getName() {
    return NAME;
  }

  /**
   * Each method answers JS only through its Promise. The test harness's Settled fails on a second
   * settle, so an implementation must settle the promise once.
   */
  @ReactMethod
  public abstract void adopt(String sessionJson, Promise promise);

  @ReactMethod
  public abstract void principal(Promise promise);

  @ReactMethod
  public abstract void sessionSnapshot(Promise promise);

  @ReactMethod
  public abstract void revoke(Promise promise);

  @ReactMethod
  public abstract void exchangeGoogleIdentity(String idToken, Promise promise);

  @ReactMethod
  public abstract void switchAccount(String accountId, Promise promise);

  /**
   * The body and headersJson arguments may be null. The tests' fetch helper passes null for both
   * when a request has no body or extra headers.
   */
  @ReactMethod
  public abstract void authorizedFetch(String method, String path, @Nullable String body, @Nullable String headersJson, Promise promise);

  @ReactMethod
  public abstract void clear(Promise promise);

  @ReactMethod
  public abstract void biometryType(Promise promise);

  @ReactMethod
  public abstract void appLockEnabled(Promise promise);

  /**
   * This is the only method here that takes a JS value besides a string: a primitive boolean,
   * passed ahead of the promise.
   */
  @ReactMethod
  public abstract void setAppLockEnabled(boolean enabled, Promise promise);

  @ReactMethod
  public abstract void unlock(Promise promise);

  @ReactMethod
  public abstract void appLockLocked(Promise promise);
}
