// Stand-in for Capacitor's Android bridge: marks a method the renderer may call.
package com.getcapacitor;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * This stub has no returnType element, whereas Capacitor's annotation has one that defaults to a
 * promise.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface PluginMethod {}
