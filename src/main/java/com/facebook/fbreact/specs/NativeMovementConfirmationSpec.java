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

public abstract class NativeMovementConfirmationSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "NativeMovementConfirmation";

  public NativeMovementConfirmationSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public @Nonnull String getName() {
    return NAME;
  }

  @ReactMethod
  public abstract void setLocale(String locale);

  @ReactMethod
  public abstract void confirm(String intentId, Promise promise);

  @ReactMethod
  public abstract void decide(String intentId, Promise promise);

  @ReactMethod
  public abstract void confirmAddressBook(String intentId, Promise promise);
}
