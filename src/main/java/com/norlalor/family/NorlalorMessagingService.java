package com.norlalor.family;

import com.getcapacitor.JSObject;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * System-tray rendering for the Firebase provider: each received message with
 * a title or body is posted as a notification, and token rotations are passed
 * on to the plugin. Inactive unless Firebase is the provider.
 */
public class NorlalorMessagingService extends FirebaseMessagingService {

  @Override
  public void onMessageReceived(RemoteMessage message) {
    // The service is declared in every build, so it ignores messages unless Firebase is the
    // resolved provider.
    if (!PushState.isFcm(this)) {
      return;
    }
    RemoteMessage.Notification notification = message.getNotification();
    JSObject payload = PushNotifications.payloadOf(
      message.getData(),
      notification == null ? null : notification.getTitle(),
      notification == null ? null : notification.getBody()
    );
    // A data-only message with neither title nor body posts nothing.
    if (payload != null) {
      PushNotifications.show(this, payload);
    }
  }

  @Override
  public void onNewToken(String freshToken) {
    if (!PushState.isFcm(this)) {
      return;
    }
    // An empty token is ignored there; a valid one is cached and forwarded to the renderer if a
    // plugin is loaded.
    PushPlugin.onToken(freshToken);
  }
}
