package com.norlalor.family;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;

/**
 * Which push provider this build carries, decided by configuration and nothing
 * else.
 */
final class PushState {

  static final String FCM = "fcm";
  static final String PUSHE = "pushe";

  /** No provider is configured; the push surface collapses to inert no-ops. */
  static final String NONE = "";

  static final String APP_ID_RESOURCE = "google_app_id";
  static final String PROVIDER_KEY = "norlalor_push_provider";
  static final String PUSHE_TOKEN_KEY = "pushe_token";

  // Placeholder value meaning no Pushe token was configured.
  static final String TOKEN_NOT_SET = "PUSHE_TOKEN_NOT_SET";

  /**
   * Resolved at most once per process; a configuration change takes effect only after a restart.
   * Threads that race here compute the same value.
   */
  private static volatile String provider;

  private PushState() {
  }

  /** True for a nonblank Firebase app id. */
  static boolean isFirebaseAppId(String appId) {
    return appId != null && !appId.trim().isEmpty();
  }

  /** True only for a nonblank token that is not the placeholder. */
  static boolean isPusheToken(String token) {
    if (token == null) {
      return false;
    }
    String value = token.trim();
    return !value.isEmpty() && !TOKEN_NOT_SET.equals(value);
  }

  /**
   * The configured provider, defaulting to Firebase; NONE when the chosen
   * provider lacks its own credentials.
   */
  static String resolve(String configured, boolean hasFirebaseAppId, boolean hasPusheToken) {
    // A missing or blank value means Firebase, and surrounding spaces are trimmed. Any value other
    // than the two known providers resolves to NONE.
    String chosen = configured == null || configured.trim().isEmpty() ? FCM : configured.trim();
    if (PUSHE.equals(chosen)) {
      return hasPusheToken ? PUSHE : NONE;
    }
    return FCM.equals(chosen) && hasFirebaseAppId ? FCM : NONE;
  }

  /**
   * Resolved once from the manifest meta-data and the `google_app_id` string
   * resource, then cached.
   */
  static String provider(Context context) {
    String memoized = provider;
    if (memoized != null) {
      return memoized;
    }
    String configured = null;
    String pusheToken = null;
    boolean hasFirebaseAppId = false;
    try {
      // The application context is preferred; the given context is used when that is null.
      Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
      Bundle metaData = app.getPackageManager()
        .getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA)
        .metaData;
      if (metaData != null) {
        configured = metaData.getString(PROVIDER_KEY);
        pusheToken = metaData.getString(PUSHE_TOKEN_KEY);
      }
      Resources resources = app.getResources();
      // Looked up by name so builds without Firebase resources still compile; 0 means absent. The
      // package comes from R rather than getPackageName(), which can differ when the application
      // id is changed at build time.
      int resource = resources.getIdentifier(
        APP_ID_RESOURCE,
        "string",
        resources.getResourcePackageName(R.string.app_name)
      );
      if (resource != 0) {
        hasFirebaseAppId = isFirebaseAppId(resources.getString(resource));
      }
    } catch (PackageManager.NameNotFoundException | RuntimeException err) {
      // Whatever could not be read counts as not configured.
    }
    String resolved = resolve(configured, hasFirebaseAppId, isPusheToken(pusheToken));
    // NONE is cached too, so a failed read is not retried in this process.
    provider = resolved;
    return resolved;
  }

  static boolean enabled(Context context) {
    return !NONE.equals(provider(context));
  }

  static boolean isFcm(Context context) {
    return FCM.equals(provider(context));
  }

  static boolean isPushe(Context context) {
    return PUSHE.equals(provider(context));
  }
}
