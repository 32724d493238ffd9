package com.norlalor.family;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Push delivery for native clients, across whichever provider this build
 * carries. The renderer addresses every endpoint by a device id and never
 * learns which backend minted it.
 *
 * The provider is fixed by configuration (`norlalor_push_provider` in the
 * manifest). When neither Firebase nor Pushe is configured the push surface
 * collapses to inert no-ops.
 */
@CapacitorPlugin(
  name = "NorlalorPush",
  permissions = {
    @Permission(alias = "notifications", strings = { "android.permission.POST_NOTIFICATIONS" })
  }
)
public class PushPlugin extends Plugin {

  private static final String PREFS = "norlalor_push";
  private static final String ASKED = "notificationPermissionAsked";

  // Only the Firebase token is cached here; Pushe's device id is read from the SDK.
  private static volatile String token;
  // These fields are static so a tap or token that arrives before load() still has somewhere to
  // go.
  private static volatile JSObject pendingTap;
  private static volatile PushPlugin instance;

  @Override
  public void load() {
    // Set before the provider checks, so onTapped and onToken reach the newest plugin even when
    // push is inert.
    instance = this;
    Context context = getContext();
    if (PushState.isPushe(context)) {
      PushePush.listen(this);
      return;
    }
    if (!PushState.isFcm(context)) {
      return;
    }
    PushNotifications.ensureChannel(context);
    fetchToken(null);
  }

  /**
   * Token rotation arrives asynchronously with no call in flight, so it must be
   * allowed to reach the renderer directly.
   */
  static void onToken(String freshToken) {
    if (freshToken == null || freshToken.isEmpty()) {
      return;
    }
    // Cached even with no plugin yet, so a later getDeviceId returns it without fetching.
    token = freshToken;
    PushPlugin plugin = instance;
    if (plugin != null) {
      plugin.notifyRegistered(freshToken);
    }
  }

  /** A notification tap that launched or resumed the activity. */
  static void onIntent(Context context, Intent intent) {
    JSObject payload = PushNotifications.tappedPayload(context, intent);
    if (payload != null) {
      onTapped(payload);
    }
  }

  /**
   * A notification tap from either provider. Delivered to listeners when the
   * renderer has one, otherwise kept for getLaunchNotification.
   */
  static void onTapped(JSObject payload) {
    PushPlugin plugin = instance;
    if (plugin != null && plugin.hasListeners("notificationTapped")) {
      // retainUntilConsumed keeps the event for a listener that registers slightly later.
      plugin.notifyListeners("notificationTapped", payload, true);
    } else {
      // A single slot, not a queue: only the latest tap is kept.
      synchronized (PushPlugin.class) {
        pendingTap = payload;
      }
    }
  }

  void notifyRegistered(String freshToken) {
    if (freshToken == null || freshToken.isEmpty()) {
      return;
    }
    JSObject payload = new JSObject();
    payload.put("deviceId", freshToken);
    payload.put("provider", PushState.provider(getContext()));
    notifyListeners("registered", payload, true);
  }

  private void fetchToken(PluginCall call) {
    try {
      FirebaseMessaging.getInstance().getToken()
        .addOnCompleteListener(task -> {
          String freshToken = task.isSuccessful() ? task.getResult() : null;
          // This is computed before token is overwritten, otherwise the comparison would always be
          // equal. Only a changed token fires "registered", so repeated fetches do not resend it.
          boolean rotated = freshToken != null && !freshToken.isEmpty() && !freshToken.equals(token);
          if (freshToken != null && !freshToken.isEmpty()) {
            token = freshToken;
          }
          if (call != null) {
            // A failed fetch still resolves, with whatever token was cached earlier.
            call.resolve(deviceState("fcm", token, token != null && !token.isEmpty()));
          }
          if (rotated) {
            notifyRegistered(freshToken);
          }
        });
    } catch (RuntimeException err) {
      // Firebase could not be initialised.
      if (call != null) {
        call.resolve(deviceState("fcm", null, false));
      }
    }
  }

  private static JSObject deviceState(String provider, String deviceId, boolean registered) {
    JSObject value = new JSObject();
    value.put("deviceId", deviceId == null ? "" : deviceId);
    value.put("registered", registered && deviceId != null && !deviceId.isEmpty());
    value.put("enabled", !PushState.NONE.equals(provider));
    value.put("provider", provider);
    return value;
  }

  @PluginMethod
  public void getDeviceId(PluginCall call) {
    String provider = PushState.provider(getContext());
    if (PushState.PUSHE.equals(provider)) {
      call.resolve(deviceState(provider, PushePush.deviceId(), PushePush.isRegistered()));
      return;
    }
    String current = token;
    // A Firebase build without a cached token fetches one before resolving.
    if (PushState.FCM.equals(provider) && (current == null || current.isEmpty())) {
      fetchToken(call);
      return;
    }
    // Resolved even without a device id: the renderer gets "registered: false",
    // not a rejected promise.
    call.resolve(deviceState(provider, current, true));
  }

  @PluginMethod
  public void requestNotificationPermission(PluginCall call) {
    // Below API 33 there is no runtime notification permission, so the current state is reported
    // as it stands.
    if (!PushState.enabled(getContext()) || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
      call.resolve(notificationState());
      return;
    }
    if (getPermissionState("notifications") == PermissionState.GRANTED) {
      call.resolve(notificationState());
      return;
    }
    // The prompt is shown only once; later calls report the current state.
    SharedPreferences prefs = getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    if (prefs.getBoolean(ASKED, false)) {
      call.resolve(notificationState());
      return;
    }
    requestPermissionForAlias("notifications", call, "notificationPermissionCallback");
  }

  @PermissionCallback
  private void notificationPermissionCallback(PluginCall call) {
    // The flag is set after any answer, including a denial.
    getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(ASKED, true).apply();
    call.resolve(notificationState());
  }

  private JSObject notificationState() {
    JSObject value = new JSObject();
    // The system's overall switch is read, so turning notifications off in settings also reports
    // false.
    value.put("granted", NotificationManagerCompat.from(getContext()).areNotificationsEnabled());
    return value;
  }

  /**
   * Drains the tap kept while no renderer was listening. Resolves with a null
   * notification the rest of the time.
   */
  @PluginMethod
  public void getLaunchNotification(PluginCall call) {
    // Read and cleared together; a second call returns null until another tap is kept.
    JSObject payload;
    synchronized (PushPlugin.class) {
      payload = pendingTap;
      pendingTap = null;
    }
    JSObject value = new JSObject();
    value.put("notification", payload);
    call.resolve(value);
  }
}
