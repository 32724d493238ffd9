/*
 * Checks which plugins the shell loads: MainActivity's bridge answers all three plugins and serves
 * the built-in bundle, and forChannel always puts CallSession and Push first, adding LiveUpdate
 * only for "direct" and the store list for every other channel, null included.
 */
package com.norlalor.family;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.getcapacitor.Plugin;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShellPluginsTest {

  @Test
  public void mainActivityLoadsTheDirectPluginsAndServesTheBuiltInBundle() throws Exception {
    // Called here directly because this class has no @Before.
    Phone.newProcess();
    Phone phone = new Phone();
    assertEquals("file:///android_asset/public", phone.activity().getBridge().getServedPath());
    assertNotNull(phone.call("CallSession", "setSpeaker", "{}").getResult());
    assertNotNull(phone.call("NorlalorPush", "getLaunchNotification", "{}").getResult());
    assertNotNull(phone.call("LiveUpdate", "notifyReady", "{}").getResult());
  }

  @Test
  public void onlyTheDirectChannelGetsLiveUpdateAndEveryOtherTheStorePlugins() {
    List<Class<? extends Plugin>> store = List.of(Plugin.class);
    assertEquals(List.of(CallSessionPlugin.class, PushPlugin.class, LiveUpdatePlugin.class),
        ShellPlugins.forChannel("direct", store));
    assertEquals(List.of(CallSessionPlugin.class, PushPlugin.class, Plugin.class),
        ShellPlugins.forChannel("bazaar", store));
    assertEquals(List.of(CallSessionPlugin.class, PushPlugin.class, Plugin.class),
        ShellPlugins.forChannel(null, store));
  }
}
