/*
 * Reads the file named by the calls property and plays it line by line, skipping blank lines and
 * those starting with "#". The first word picks the action: grant or deny answers the open dialog,
 * push delivers a message through the configured provider, token rotates the Firebase token, tap
 * taps the newest notification, reopen relaunches the app, and anything else is a "Plugin.method
 * {json}" call. After each line, changes runs the queued services and prints what differs from the
 * state kept in the fields below. Calls still pending at the end are awaited, so their results are
 * printed before the run ends.
 */
package com.norlalor.family;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.media.AudioManager;
import android.service.notification.StatusBarNotification;
import android.view.WindowManager;

import co.pushe.plus.Pushe;
import co.pushe.plus.notification.NotificationData;
import co.pushe.plus.notification.PusheNotification;

import com.getcapacitor.PluginCall;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

/**
 * The start: runs the app in its host (Robolectric) and plays the file named by -Dcalls, a line at
 * a time, as the renderer and the phone would, printing what comes back and what changed on the
 * phone. Left out of the plain test run; see the README.
 */
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner.class)
public class Start {

  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Calls that had not ended when they were made.
   */
  private final List<PluginCall> running = new ArrayList<>();
  /**
   * Active notifications from the last check, keyed by tag and id.
   */
  private Map<String, StatusBarNotification> shown = new HashMap<>();
  private StatusBarNotification newest;
  /**
   * The last message handed to Pushe; a tap clicks it.
   */
  private NotificationData kept;
  private boolean serviceRunning;
  private boolean screenOn;
  private boolean speakerOn;
  private int audioMode = AudioManager.MODE_NORMAL;
  private Phone phone;

  @Test
  public void play() throws Exception {
    // Without the calls property, Paths.get receives null and the run stops here.
    List<String> lines = Files.readAllLines(Paths.get(System.getProperty("calls")));
    phone = new Phone();
    started();
    for (String line : lines) {
      line = line.trim();
      if (line.isEmpty() || line.startsWith("#")) continue;
      System.out.println("> " + line);
      play(line);
      changes();
    }
    for (PluginCall call : running) Phone.await(call);
  }

  private void started() {
    System.out.println("app started, serving " + phone.activity().getBridge().getServedPath());
    // Registration is completed for a Pushe build, so a device id exists before any line runs.
    if (PushState.isPushe(app) && !Pushe.isRegistered()) {
      Pushe.completeRegistration();
      System.out.println("Pushe registered this device");
    }
  }

  private void play(String line) throws Exception {
    String[] words = line.split("\\s+", 2);
    String rest = words.length > 1 ? words[1] : "";
    switch (words[0]) {
      case "grant":
      case "deny":
        List<String> granted = new ArrayList<>();
        // Grant and deny act alike: a bare "deny" grants nothing, so every asked permission
        // reports denied. Names without a dot get the platform prefix, so "CAMERA" becomes
        // "android.permission.CAMERA".
        for (String name : rest.isEmpty() ? new String[0] : rest.split("\\s+")) {
          granted.add(name.contains(".") ? name : "android.permission." + name);
        }
        if (!phone.answer(granted.toArray(new String[0]))) System.out.println("no permission dialog is open");
        break;
      case "push":
        push(new JSONObject(rest));
        break;
      case "token":
        phone.messaging().onNewToken(rest);
        break;
      case "tap":
        tap();
        break;
      case "reopen":
        phone.reopen();
        started();
        break;
      default:
        call(words[0], rest.isEmpty() ? "{}" : rest);
    }
  }

  private void call(String target, String options) throws Exception {
    // "CallSession.start" splits into the plugin and the method; a target without a dot has no
    // method and throws.
    String[] names = target.split("\\.", 2);
    boolean listener = "addListener".equals(names[1]);
    String eventName = listener ? new JSONObject(options).optString("eventName") : null;
    // Listener events print each time; other calls print once, either as a reject with its message
    // and optional code or as a resolve.
    PluginCall call = phone.call(names[0], names[1], options, ended -> {
      if (listener) {
        System.out.println("event " + names[0] + "." + eventName + " " + ended.getResult());
      } else if (ended.getErrorMessage() != null) {
        System.out.println("reject " + ended.getErrorMessage() + (ended.getErrorCode() == null ? "" : " " + ended.getErrorCode()));
      } else {
        System.out.println("resolve " + ended.getResult());
      }
    });
    // A call that ended at once has already printed; the others are awaited at the end.
    if (!listener && call.getResult() == null && call.getErrorMessage() == null) running.add(call);
  }

  /** The provider delivers {"title", "body", "data": {...}}. */
  private void push(JSONObject message) {
    // Missing keys give null, so Phone.message leaves out the notification part.
    String title = message.optString("title", null);
    String body = message.optString("body", null);
    JSONObject data = message.optJSONObject("data");
    if (data == null) data = new JSONObject();
    Map<String, Object> content = new LinkedHashMap<>();
    List<String> pairs = new ArrayList<>();
    for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
      String key = keys.next();
      // Values stay typed for Pushe, while Firebase gets string pairs, with nested objects turned
      // into JSON text.
      content.put(key, data.opt(key));
      pairs.add(key);
      pairs.add(String.valueOf(data.opt(key)));
    }
    if (PushState.isPushe(app)) {
      kept = new NotificationData(title, body, content);
      System.out.println("Pushe shows the notification");
    } else {
      phone.messaging().onMessageReceived(Phone.message(title, body, pairs.toArray(new String[0])));
    }
  }

  private void tap() {
    if (PushState.isPushe(app) && kept != null) {
      Pushe.getPusheService(PusheNotification.class).click(kept, null);
    } else if (newest != null && shown.containsKey(key(newest))) {
      phone.tap(newest);
    } else {
      System.out.println("no notification to tap");
    }
  }

  private void changes() {
    phone.runServices();
    boolean service = phone.callService() != null;
    if (service != serviceRunning) System.out.println("service CallSessionService " + (service ? "started" : "stopped"));
    serviceRunning = service;

    Map<String, StatusBarNotification> now = new HashMap<>();
    for (StatusBarNotification posted : phone.notificationManager().getActiveNotifications()) {
      now.put(key(posted), posted);
      StatusBarNotification before = shown.get(key(posted));
      // Compares Notification objects, so a re-post under the same tag and id counts as newly
      // posted.
      if (before == null || before.getNotification() != posted.getNotification()) {
        System.out.println("notification posted " + describe(posted));
        newest = posted;
      }
    }
    // Anything shown before but missing now was removed.
    for (StatusBarNotification gone : shown.values()) {
      if (!now.containsKey(key(gone))) System.out.println("notification removed " + describe(gone));
    }
    shown = now;

    boolean screen = (phone.activity().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    if (screen != screenOn) System.out.println("keep screen on: " + screen);
    screenOn = screen;
    AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    boolean speaker = audio.isSpeakerphoneOn();
    if (speaker != speakerOn) System.out.println("speaker: " + (speaker ? "loudspeaker" : "earpiece"));
    speakerOn = speaker;
    int mode = audio.getMode();
    if (mode != audioMode) System.out.println("audio mode: " + (mode == AudioManager.MODE_NORMAL ? "normal" : "in communication"));
    audioMode = mode;
  }

  private static String key(StatusBarNotification posted) {
    // A null tag yields "null/" plus the id, so untagged notifications are still told apart by
    // their ids.
    return posted.getTag() + "/" + posted.getId();
  }

  private static String describe(StatusBarNotification posted) {
    Notification notification = posted.getNotification();
    return "[" + notification.getChannelId() + "] " + notification.extras.getString(Notification.EXTRA_TITLE)
        + ": " + notification.extras.getString(Notification.EXTRA_TEXT);
  }
}
