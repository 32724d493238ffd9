package com.norlalor.family;

import android.app.Application;

/**
 * Prepares the configured push provider at process start: the notification
 * channel for Firebase, or the tap listener for Pushe.
 */
public class NorlalorApplication extends Application {

  @Override
  public void onCreate() {
    super.onCreate();
    // Runs before any activity or service is created. The channel therefore exists before the
    // first message is posted, and Pushe taps that start the process are caught.
    if (PushState.isFcm(this)) {
      PushNotifications.ensureChannel(this);
    } else if (PushState.isPushe(this)) {
      PushePush.installTapListener(this);
    }
  }
}
