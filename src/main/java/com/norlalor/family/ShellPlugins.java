package com.norlalor.family;

import com.getcapacitor.Plugin;

import java.util.ArrayList;
import java.util.List;

/**
 * Which Capacitor plugins this build registers, by distribution channel.
 */
final class ShellPlugins {

  private ShellPlugins() {}

  /**
   * Anything but "direct" is a store build; only the direct build registers
   * the live update plugin.
   */
  static boolean isStoreBuild(String distribution) {
    // A null or unrecognised distribution counts as a store build.
    return !"direct".equals(distribution);
  }

  static List<Class<? extends Plugin>> forChannel(
    String distribution,
    List<Class<? extends Plugin>> storePlugins
  ) {
    List<Class<? extends Plugin>> plugins = new ArrayList<>();
    // The call-session and push plugins are registered on every channel, ahead of the
    // channel-specific ones.
    plugins.add(CallSessionPlugin.class);
    plugins.add(PushPlugin.class);
    if (isStoreBuild(distribution)) {
      plugins.addAll(storePlugins);
    } else {
      plugins.add(LiveUpdatePlugin.class);
    }
    return plugins;
  }
}
