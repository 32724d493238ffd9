/*
 * Runs the push plugin under a build configured for Pushe. @Before writes the provider name and a
 * token into the app's metadata through Robolectric's package manager, and only then calls
 * newProcess, because the provider is resolved when the process starts. The tests trigger Pushe's
 * registration and click callbacks directly, and check that the registered and notificationTapped
 * listeners get the same shapes as with Firebase, while Firebase messages are ignored.
 */
package com.norlalor.family;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Bundle;

import co.pushe.plus.Pushe;
import co.pushe.plus.notification.NotificationButtonData;
import co.pushe.plus.notification.NotificationData;
import co.pushe.plus.notification.PusheNotification;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushePushTest {

  /** A build configured for Pushe, started anew. */
  @Before
  public void pusheBuild() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    Bundle metaData = shadowOf(app.getPackageManager())
        .getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
    // Must be set before newProcess, or onCreate would resolve the provider from the default
    // configuration.
    metaData.putString(PushState.PROVIDER_KEY, "pushe");
    metaData.putString(PushState.PUSHE_TOKEN_KEY, "a1b2c3d4");
    Phone.newProcess();
  }

  @Test
  public void registrationReportsTheMintedDeviceId() throws Exception {
    Phone phone = new Phone();
    List<String> events = new ArrayList<>();
    phone.call("NorlalorPush", "addListener", "{\"eventName\":\"registered\"}", event -> events.add(event.getResult().toString()));
    assertEquals("{\"deviceId\":\"\",\"registered\":false,\"enabled\":true,\"provider\":\"pushe\"}",
        phone.call("NorlalorPush", "getDeviceId", "{}").getResult().toString());

    // Completing registration mints a device id, which must reach the listener once and then show
    // as registered.
    Pushe.completeRegistration();
    String deviceId = Pushe.getDeviceId();
    assertNotNull(deviceId);
    assertEquals(List.of("{\"deviceId\":\"" + deviceId + "\",\"provider\":\"pushe\"}"), events);
    assertEquals("{\"deviceId\":\"" + deviceId + "\",\"registered\":true,\"enabled\":true,\"provider\":\"pushe\"}",
        phone.call("NorlalorPush", "getDeviceId", "{}").getResult().toString());
  }

  @Test
  public void clicksOnANotificationOrItsButtonReachTheRenderer() throws Exception {
    Phone phone = new Phone();
    List<String> taps = new ArrayList<>();
    phone.call("NorlalorPush", "addListener", "{\"eventName\":\"notificationTapped\"}", event -> taps.add(event.getResult().toString()));
    // The nested map's numeric 7 arrives in the tapped payload as the string "7", next to the
    // title and body.
    NotificationData data = new NotificationData("Mom", "Hi", Map.of("chat", Map.of("id", 7)));
    PusheNotification service = Pushe.getPusheService(PusheNotification.class);
    service.click(data, null);
    // A button click yields the same payload as a click on the notification itself.
    service.click(data, new NotificationButtonData());
    String expected = "{\"title\":\"Mom\",\"body\":\"Hi\",\"chat\":{\"id\":\"7\"}}";
    assertEquals(List.of(expected, expected), taps);
  }

  @Test
  public void firebaseMessagesAreIgnored() {
    // Even with notification permission, a Firebase message posts nothing while Pushe is the
    // provider.
    Phone phone = new Phone(Manifest.permission.POST_NOTIFICATIONS);
    phone.messaging().onMessageReceived(Phone.message("Mom", "Hi"));
    assertEquals(0, phone.notificationManager().getActiveNotifications().length);
  }
}
