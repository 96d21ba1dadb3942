/*
 * Static device checks: isDeviceCompromised always returns false, while initialize and logEvent
 * return without doing anything.
 */
package com.zalvitro.androidreader.device;

import android.content.Context;

public class DeviceChecks {

  public static Boolean isDeviceCompromised() {
    return false;
  }

  public static void initialize(Context context) {
    return;
  }

  public static void logEvent(String eventName) {
    return;
  }
}
