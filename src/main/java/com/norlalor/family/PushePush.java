package com.norlalor.family;

import android.app.Application;

import co.pushe.plus.Pushe;
import co.pushe.plus.notification.NotificationButtonData;
import co.pushe.plus.notification.NotificationData;
import co.pushe.plus.notification.PusheNotification;
import co.pushe.plus.notification.PusheNotificationListener;

import com.getcapacitor.JSObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Pushe delivery for the builds that carry it. Everything that touches the
 * Pushe SDK lives here, so when the provider is Firebase (or absent) this
 * file is never entered.
 */
final class PushePush {

  private PushePush() {
  }

  /** Reports the device id to the renderer once Pushe finishes registering. */
  static void listen(PushPlugin plugin) {
    // notifyRegistered drops a null or empty device id.
    Pushe.setRegistrationCompleteListener(() -> plugin.notifyRegistered(Pushe.getDeviceId()));
  }

  static String deviceId() {
    try {
      return Pushe.getDeviceId();
    } catch (Exception err) {
      return null;
    }
  }

  static boolean isRegistered() {
    try {
      return Pushe.isRegistered();
    } catch (Exception err) {
      return false;
    }
  }

  /**
   * Pushe displays its own tray notifications; this forwards taps on them
   * (and on their buttons) to the renderer.
   */
  static void installTapListener(Application application) {
    // Without the Pushe notification service, no tap listener is installed and taps are never
    // forwarded.
    PusheNotification service = Pushe.getPusheService(PusheNotification.class);
    if (service == null) {
      return;
    }
    service.setNotificationListener(new PusheNotificationListener() {
      @Override
      public void onNotification(NotificationData data) {
      }

      @Override
      public void onNotificationClick(NotificationData data) {
        PushPlugin.onTapped(toJs(customContentOf(data)));
      }

      @Override
      public void onNotificationButtonClick(NotificationButtonData action, NotificationData data) {
        // A button press forwards the same payload as a plain click; which button was pressed is
        // not passed on.
        PushPlugin.onTapped(toJs(customContentOf(data)));
      }

      @Override
      public void onCustomContentNotification(Map<String, Object> content) {
      }

      @Override
      public void onNotificationDismiss(NotificationData data) {
      }
    });
  }

  // The custom content, with the notification's title and body filling any
  // missing "title" and "body".
  private static Map<String, Object> customContentOf(NotificationData data) {
    Map<String, Object> content = new HashMap<>();
    if (data.getCustomContent() != null) {
      content.putAll(data.getCustomContent());
    }
    // containsKey means a "title" present with a null value blocks the fill, and toJs then drops
    // that entry.
    if (!content.containsKey("title") && data.getTitle() != null) {
      content.put("title", data.getTitle());
    }
    if (!content.containsKey("body") && data.getContent() != null) {
      content.put("body", data.getContent());
    }
    return content;
  }

  private static JSObject toJs(Map<String, Object> content) {
    JSObject value = new JSObject();
    if (content == null) {
      return value;
    }
    for (Map.Entry<String, Object> entry : content.entrySet()) {
      Object nested = entry.getValue();
      if (nested == null) {
        continue;
      }
      value.put(
        entry.getKey(),
        nested instanceof Map ? toJs(castMap(nested)) : nested.toString()
      );
    }
    return value;
  }

  @SuppressWarnings("unchecked")
  private static Map<String, Object> castMap(Object value) {
    return (Map<String, Object>) value;
  }
}
