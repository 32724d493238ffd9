/*
 * Robolectric tests that drive the CallSession plugin through Phone, the way the renderer would,
 * with each test starting from a fresh process. A call that opens a permission dialog stays
 * unresolved until Phone.answer replies to it, and start resolves only after runServices has run
 * the service intents that start queued. The tests then read the foreground notification, the
 * service type, the window's keep-screen-on flag and the AudioManager state, and check that stop
 * undoes each of them.
 */
package com.norlalor.family;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Notification;
import android.content.Context;
import android.content.pm.ServiceInfo;
import android.media.AudioManager;
import android.service.notification.StatusBarNotification;
import android.view.WindowManager;

import com.getcapacitor.PluginCall;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CallSessionPluginTest {

  @Before
  public void newProcess() throws Exception {
    Phone.newProcess();
  }

  @Test
  public void mediaPermissionsResolveAfterTheDialogAndAtOnceWhenGranted() throws Exception {
    Phone phone = new Phone();
    // Video is asked for, but only RECORD_AUDIO is granted, so the result reports the camera as
    // false.
    PluginCall video = phone.call("CallSession", "requestMediaPermissions", "{\"video\":true}");
    assertNull(video.getResult());
    assertTrue(phone.answer(Manifest.permission.RECORD_AUDIO));
    assertEquals("{\"microphone\":true,\"camera\":false}", video.getResult().toString());

    // The microphone is already granted, so an audio-only request resolves at once; answer
    // returning false proves that no dialog was opened.
    PluginCall audio = phone.call("CallSession", "requestMediaPermissions", "{}");
    assertEquals("{\"microphone\":true,\"camera\":false}", audio.getResult().toString());
    assertFalse("no second dialog", phone.answer());
  }

  @Test
  public void startAsksForNotificationsThenRunsTheOngoingCallUntilStop() throws Exception {
    Phone phone = new Phone();
    // Without POST_NOTIFICATIONS the call stays pending until the dialog is answered and the
    // queued service start has been run.
    PluginCall start = phone.call("CallSession", "start", "{\"body\":\"Mom\",\"video\":true}");
    assertNull(start.getResult());
    assertTrue(phone.answer(Manifest.permission.POST_NOTIFICATIONS));
    phone.runServices();
    assertEquals("{}", start.getResult().toString());

    StatusBarNotification[] posted = phone.notificationManager().getActiveNotifications();
    assertEquals(1, posted.length);
    Notification ongoing = posted[0].getNotification();
    assertEquals("norlalor_call_session", ongoing.getChannelId());
    assertEquals("In a call", ongoing.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Mom", ongoing.extras.getString(Notification.EXTRA_TEXT));
    assertEquals(R.drawable.ic_stat_call, ongoing.getSmallIcon().getResId());
    // Both type bits are expected because the session was started with video true.
    assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE | ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA,
        phone.callService().getForegroundServiceType());
    assertTrue(keepsScreenOn(phone));

    phone.call("CallSession", "setSpeaker", "{\"on\":true}");
    // The speaker and mode are read from the same AudioManager that stop must restore later.
    AudioManager audio = (AudioManager) phone.activity().getSystemService(Context.AUDIO_SERVICE);
    assertTrue(audio.isSpeakerphoneOn());
    assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());

    // Stop queues a service stop; only runServices destroys the service, and after that the
    // notification, screen flag, speaker and mode must all be back to normal.
    phone.call("CallSession", "stop", "{}");
    phone.runServices();
    assertEquals(0, phone.notificationManager().getActiveNotifications().length);
    assertFalse(keepsScreenOn(phone));
    assertFalse(audio.isSpeakerphoneOn());
    assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
  }

  private static boolean keepsScreenOn(Phone phone) {
    // Tests the single FLAG_KEEP_SCREEN_ON bit among the window's layout flags.
    return (phone.activity().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
  }
}
