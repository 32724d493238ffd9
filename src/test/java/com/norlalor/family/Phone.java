/*
 * Plays the host for the tests and the start. A Phone holds one Robolectric ActivityController for
 * MainActivity, plus a ServiceController for CallSessionService once that service has been
 * started. Plugin calls go through the activity's Capacitor bridge. A permission dialog is seen as
 * an activity started for result and is answered with a made-up result intent. Service intents
 * wait in the shadow application until runServices plays them, and taps deliver a notification's
 * saved intent to the running activity. newProcess must run before a Phone is built, so that
 * static state from an earlier test is gone.
 */
package com.norlalor.family;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.google.firebase.messaging.RemoteMessage;

import java.lang.reflect.Field;
import java.util.function.Consumer;

import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

/**
 * The host's part, for the tests and the start: Android runs the app and its services, the person
 * answers dialogs and taps notifications, and the renderer calls the plugins through the bridge.
 */
final class Phone {

  /**
   * The extra keys of the platform's permission-request intent; answer reads the names from the
   * dialog and hands back both names and results.
   */
  private static final String PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
  private static final String PERMISSION_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";

  private final Application app = RuntimeEnvironment.getApplication();
  private ActivityController<MainActivity> controller;
  private ServiceController<CallSessionService> callService;
  /**
   * Incremented for each startCommand, so every start gets a new id.
   */
  private int startId;

  /**
   * A new process, as the tests need it: the static fields are cleared, the provider is resolved
   * again and the application starts anew.
   */
  static void newProcess() throws ReflectiveOperationException {
    // The names must match the declared static fields, or getDeclaredField throws; set(null, null)
    // works only for static reference fields.
    for (String name : new String[] {"token", "pendingTap", "instance"}) clear(PushPlugin.class, name);
    clear(PushState.class, "provider");
    // Running onCreate again repeats the app's process-start setup, such as resolving the provider
    // and creating the notification channel, which PushPluginTest checks.
    RuntimeEnvironment.getApplication().onCreate();
  }

  private static void clear(Class<?> owner, String name) throws ReflectiveOperationException {
    Field field = owner.getDeclaredField(name);
    field.setAccessible(true);
    field.set(null, null);
  }

  /** Opens the app, with the permissions the person granted earlier. */
  Phone(String... granted) {
    // The grants are made before the activity is built, so the app sees them from its first
    // onCreate.
    shadowOf(app).grantPermissions(granted);
    open(Robolectric.buildActivity(MainActivity.class));
  }

  /** A cold start from a notification tap. */
  Phone(Intent launch) {
    open(Robolectric.buildActivity(MainActivity.class, launch));
  }

  private void open(ActivityController<MainActivity> starting) {
    // Synced before setup, so the notification switch already matches the permission when the
    // activity starts.
    syncNotificationSwitch();
    controller = starting.setup();
  }

  /** The person closes the app and opens it again: a new activity and bridge in the same process. */
  void reopen() {
    // The old activity is torn down completely; static fields and the application are left as they
    // are.
    controller.pause().stop().destroy();
    open(Robolectric.buildActivity(MainActivity.class));
  }

  MainActivity activity() {
    return controller.get();
  }

  /** A call from the renderer; onResult hears how it ends (for a listener, each event). */
  PluginCall call(String plugin, String method, String options, Consumer<PluginCall> onResult) throws JSONException {
    // The call is returned so the caller can read its result or error later; both stay null while
    // it is pending.
    PluginCall call = new PluginCall(new JSObject(options), onResult);
    activity().getBridge().callPluginMethod(plugin, method, call);
    return call;
  }

  PluginCall call(String plugin, String method, String options) throws JSONException {
    return call(plugin, method, options, ended -> {});
  }

  /** Waits for a call that ends on another thread. */
  static PluginCall await(PluginCall call) throws InterruptedException {
    // Polls every 50 ms for at most 300 rounds, about 15 seconds, and then returns the call
    // whether it ended or not, so callers still check it.
    for (int i = 0; i < 300 && call.getResult() == null && call.getErrorMessage() == null; i++) Thread.sleep(50);
    return call;
  }

  /** The person answers the open permission dialog, granting these; false when none is open. */
  boolean answer(String... granted) {
    // Each started-for-result activity can be taken only once, so a second answer without a new
    // dialog returns false.
    ShadowActivity.IntentForResult dialog = shadowOf(activity()).getNextStartedActivityForResult();
    if (dialog == null) return false;
    shadowOf(app).grantPermissions(granted);
    String[] asked = dialog.intent.getStringArrayExtra(PERMISSION_NAMES);
    int[] results = new int[asked.length];
    // Grants come first, and each asked name is then read back, so asked names that were not
    // granted report denied; for example, asked RECORD_AUDIO and CAMERA with only RECORD_AUDIO
    // granted gives GRANTED then DENIED.
    for (int i = 0; i < asked.length; i++) results[i] = app.checkSelfPermission(asked[i]);
    // Synced before the result is delivered, so a newly granted POST_NOTIFICATIONS already lets
    // the app post when it handles the answer.
    syncNotificationSwitch();
    // Android hands the answer back as the dialog's activity result.
    shadowOf(activity()).receiveResult(dialog.intent, Activity.RESULT_OK,
      new Intent().putExtra(PERMISSION_NAMES, asked).putExtra(PERMISSION_RESULTS, results));
    return true;
  }

  // From Android 13, notifications are off for an app until POST_NOTIFICATIONS is granted.
  private void syncNotificationSwitch() {
    shadowOf(notificationManager()).setNotificationsEnabled(
      app.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED);
  }

  /** What Android does with the services the app started or stopped. */
  void runServices() {
    ShadowApplication shadow = shadowOf(app);
    for (Intent intent; (intent = shadow.getNextStartedService()) != null; ) {
      // The service is created on the first start and reused afterwards; each queued start becomes
      // one startCommand.
      if (callService == null) callService = Robolectric.buildService(CallSessionService.class, intent).create();
      callService.withIntent(intent).startCommand(0, ++startId);
    }
    for (Intent intent; (intent = shadow.getNextStoppedService()) != null; ) {
      // Any stop destroys the service and drops it, so the next start creates a fresh instance.
      if (callService != null) callService.destroy();
      callService = null;
    }
  }

  CallSessionService callService() {
    return callService == null ? null : callService.get();
  }

  NorlalorMessagingService messaging() {
    // Each call builds and creates a new service instance.
    return Robolectric.setupService(NorlalorMessagingService.class);
  }

  /** What Firebase hands onMessageReceived: the data, and a notification part when a title or body is given. */
  static RemoteMessage message(String title, String body, String... data) {
    Bundle bundle = new Bundle();
    // The data arguments alternate key and value.
    for (int i = 0; i < data.length; i += 2) bundle.putString(data[i], data[i + 1]);
    if (title != null || body != null) bundle.putString("gcm.n.e", "1");
    if (title != null) bundle.putString("gcm.n.title", title);
    if (body != null) bundle.putString("gcm.n.body", body);
    return new RemoteMessage(bundle);
  }

  NotificationManager notificationManager() {
    return app.getSystemService(NotificationManager.class);
  }

  /** The person taps a posted notification; Android hands a copy of its intent to the running activity. */
  void tap(StatusBarNotification posted) {
    Notification notification = posted.getNotification();
    // Auto-cancel notifications are removed on tap, as the system does.
    if ((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0) {
      notificationManager().cancel(posted.getTag(), posted.getId());
    }
    // A copy of the PendingIntent's saved intent goes to the running activity as a new intent.
    controller.newIntent(new Intent(shadowOf(notification.contentIntent).getSavedIntent()));
  }
}
