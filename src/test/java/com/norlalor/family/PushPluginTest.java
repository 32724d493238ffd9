/*
 * Tests the NorlalorPush plugin, the Firebase messaging service and the PushNotifications and
 * PushState helpers, with Firebase as the provider, which the default configuration selects. Each
 * test starts from newProcess, which clears the static token, pending tap and provider. Some tests
 * go through Phone and the bridge: a listener registered with addListener receives every event
 * through its callback, and messages are fed to the service as Firebase would hand them over.
 * Other tests call the static helpers directly to pin down payload building, tap checking and
 * provider resolution.
 */
package com.norlalor.family;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushPluginTest {

  @Before
  public void newProcess() throws Exception {
    Phone.newProcess();
  }

  @Test
  public void processStartResolvesFirebaseAndCreatesItsChannel() {
    // Resolving the provider and creating the channel both happen when the process starts, before
    // any activity exists.
    assertEquals(PushState.FCM, PushState.provider(RuntimeEnvironment.getApplication()));
    assertEquals("Notifications", new Phone().notificationManager()
        .getNotificationChannel(PushNotifications.CHANNEL_ID).getName().toString());
  }

  @Test
  public void deviceIdIsUnregisteredUntilTheTokenRotates() throws Exception {
    Phone phone = new Phone();
    List<String> events = new ArrayList<>();
    phone.call("NorlalorPush", "addListener", "{\"eventName\":\"registered\"}", event -> events.add(event.getResult().toString()));
    assertEquals("{\"deviceId\":\"\",\"registered\":false,\"enabled\":true,\"provider\":\"fcm\"}",
        phone.call("NorlalorPush", "getDeviceId", "{}").getResult().toString());

    // An empty token produces no event and no registration; only the real token that follows is
    // reported.
    phone.messaging().onNewToken("");
    phone.messaging().onNewToken("token-1");
    // The event carries only the id and the provider; the registered and enabled flags appear only
    // in getDeviceId.
    assertEquals(List.of("{\"deviceId\":\"token-1\",\"provider\":\"fcm\"}"), events);
    assertEquals("{\"deviceId\":\"token-1\",\"registered\":true,\"enabled\":true,\"provider\":\"fcm\"}",
        phone.call("NorlalorPush", "getDeviceId", "{}").getResult().toString());
  }

  @Test
  public void notificationPermissionAlreadyGrantedResolvesWithoutADialog() throws Exception {
    Phone phone = new Phone(Manifest.permission.POST_NOTIFICATIONS);
    PluginCall call = phone.call("NorlalorPush", "requestNotificationPermission", "{}");
    assertFalse(phone.answer());
    assertEquals("{\"granted\":true}", call.getResult().toString());
  }

  @Test
  public void notificationPermissionDeniedIsNotAskedAgain() throws Exception {
    Phone phone = new Phone();
    PluginCall first = phone.call("NorlalorPush", "requestNotificationPermission", "{}");
    assertTrue(phone.answer());
    assertEquals("{\"granted\":false}", first.getResult().toString());
    PluginCall second = phone.call("NorlalorPush", "requestNotificationPermission", "{}");
    assertFalse(phone.answer());
    assertEquals("{\"granted\":false}", second.getResult().toString());
  }

  @Test
  public void messageIsPostedReplacedByTagAndItsTapReachesTheListener() throws Exception {
    Phone phone = new Phone(Manifest.permission.POST_NOTIFICATIONS);
    List<String> taps = new ArrayList<>();
    phone.call("NorlalorPush", "addListener", "{\"eventName\":\"notificationTapped\"}", event -> taps.add(event.getResult().toString()));
    // Both messages carry tag "chat-7" in their payload, so the second replaces the first.
    phone.messaging().onMessageReceived(Phone.message("Mom", "Hi", "payload", "{\"chatId\":\"7\",\"tag\":\"chat-7\"}"));
    phone.messaging().onMessageReceived(Phone.message("Mom", "Dinner?", "payload", "{\"chatId\":\"7\",\"tag\":\"chat-7\"}"));
    // A data-only message without title or body adds nothing, so one notification remains.
    phone.messaging().onMessageReceived(Phone.message(null, null, "chatId", "8"));

    StatusBarNotification[] posted = phone.notificationManager().getActiveNotifications();
    assertEquals(1, posted.length);
    Notification shown = posted[0].getNotification();
    assertEquals(PushNotifications.CHANNEL_ID, shown.getChannelId());
    assertEquals("Mom", shown.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Dinner?", shown.extras.getString(Notification.EXTRA_TEXT));
    assertEquals(R.drawable.ic_stat_notify, shown.getSmallIcon().getResId());

    // The tap delivers the unpacked payload with the title and body added, and auto-cancel removes
    // the notification.
    phone.tap(posted[0]);
    assertEquals(List.of("{\"chatId\":\"7\",\"tag\":\"chat-7\",\"title\":\"Mom\",\"body\":\"Dinner?\"}"), taps);
    assertEquals(0, phone.notificationManager().getActiveNotifications().length);
  }

  @Test
  public void coldStartTapIsKeptForGetLaunchNotificationOnce() throws Exception {
    JSObject payload = new JSObject("{\"chatId\":\"7\",\"title\":\"Mom\"}");
    // The launch intent carries the secret from tapSecret, so it passes the check a real
    // notification tap must pass.
    Intent tap = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
        .setAction(PushNotifications.ACTION_TAP)
        .putExtra(PushNotifications.EXTRA_PAYLOAD, payload.toString())
        .putExtra(PushNotifications.EXTRA_SECRET, PushNotifications.tapSecret(RuntimeEnvironment.getApplication()));
    Phone phone = new Phone(tap);
    // The cold-start tap is returned once and then cleared, so the second read gives an empty
    // object.
    assertEquals("{\"notification\":" + payload + "}",
        phone.call("NorlalorPush", "getLaunchNotification", "{}").getResult().toString());
    assertEquals("{}", phone.call("NorlalorPush", "getLaunchNotification", "{}").getResult().toString());
  }

  @Test
  public void tapsWithAWrongSecretFromHistoryOrReadTwiceDeliverNothing() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    String secret = PushNotifications.tapSecret(context);
    // A wrong or missing secret, an intent relaunched from history, and a second read of an intent
    // that was already read all give null.
    assertNull(PushNotifications.tappedPayload(context, tapIntent("wrong")));
    assertNull(PushNotifications.tappedPayload(context, tapIntent(null)));
    assertNull(PushNotifications.tappedPayload(context,
        tapIntent(secret).addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)));
    Intent once = tapIntent(secret);
    assertEquals("{\"title\":\"Mom\"}", PushNotifications.tappedPayload(context, once).toString());
    // The first read consumes the intent, so the same intent delivers nothing the next time.
    assertNull(PushNotifications.tappedPayload(context, once));
  }

  private static Intent tapIntent(String secret) {
    // A null secret puts a null extra, which the test above treats like a missing one.
    return new Intent(PushNotifications.ACTION_TAP)
        .putExtra(PushNotifications.EXTRA_PAYLOAD, "{\"title\":\"Mom\"}")
        .putExtra(PushNotifications.EXTRA_SECRET, secret);
  }

  @Test
  public void payloadIsUnpackedOrFlattenedAndFilledFromTheMessage() {
    // When "payload" parses, only its fields are used (here "x" is dropped), with title and body
    // filled in from the message.
    assertEquals("{\"chatId\":\"7\",\"title\":\"T\",\"body\":\"B\"}",
        PushNotifications.payloadOf(Map.of("payload", "{\"chatId\":\"7\"}", "x", "y"), "T", "B").toString());
    // The payload's own title is kept, while a blank body is replaced by the message's body.
    assertEquals("{\"title\":\"Own\",\"body\":\"B\"}",
        PushNotifications.payloadOf(Map.of("payload", "{\"title\":\"Own\",\"body\":\" \"}"), "T", "B").toString());
    Map<String, String> malformed = new HashMap<>();
    malformed.put("payload", "{not json");
    malformed.put("chatId", "7");
    // A payload that does not parse falls back to the flat data, without the "payload" key; a null
    // title is left out.
    assertEquals("{\"chatId\":\"7\",\"body\":\"B\"}", PushNotifications.payloadOf(malformed, null, "B").toString());
    // With neither title nor body there is no payload at all.
    assertNull(PushNotifications.payloadOf(Map.of("chatId", "7"), null, null));
  }

  @Test
  public void providerFollowsTheConfigurationAndItsCredentials() {
    // Judging by these cases, a null name selects Firebase, names are trimmed, a provider is
    // chosen only when its own flag is true (the second for fcm, the third for pushe), and an
    // empty or unknown name gives NONE.
    assertEquals(PushState.FCM, PushState.resolve(null, true, false));
    assertEquals(PushState.FCM, PushState.resolve(" fcm ", true, false));
    assertEquals(PushState.NONE, PushState.resolve("", false, true));
    assertEquals(PushState.PUSHE, PushState.resolve("pushe", false, true));
    assertEquals(PushState.NONE, PushState.resolve("pushe", true, false));
    assertEquals(PushState.NONE, PushState.resolve("onesignal", true, true));
    // The placeholder text, blank strings and null are not tokens, even with spaces around them.
    assertFalse(PushState.isPusheToken(" PUSHE_TOKEN_NOT_SET "));
    assertFalse(PushState.isPusheToken(" "));
    assertFalse(PushState.isPusheToken(null));
    assertTrue(PushState.isPusheToken("a1b2c3"));
  }
}
