package com.norlalor.family;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;

/**
 * Pieces shared by the push receiver and the tap handler: building the payload,
 * posting the notification and recognising a genuine tap.
 */
final class PushNotifications {

  static final String CHANNEL_ID = "norlalor_notifications";

  /**
   * Action and extras of the intent a notification tap delivers to
   * MainActivity. The payload travels in the intent itself rather than in
   * plugin memory, so it survives a cold start.
   */
  static final String ACTION_TAP = "com.norlalor.family.PUSH_TAP";
  static final String EXTRA_PAYLOAD = "com.norlalor.family.PUSH_PAYLOAD";
  static final String EXTRA_SECRET = "com.norlalor.family.PUSH_SECRET";
  private static final String PREFS = "norlalor_push";
  private static final String PREF_SECRET = "tapSecret";

  static final String DATA_PAYLOAD = "payload";

  /**
   * Seeded from the clock's low 30 bits so ids start positive and differ between process starts.
   * The seed is at most 1,073,741,823, which leaves about a billion increments before overflow.
   * Untagged ids start at 1 or more, so they never take the 0 used by tagged posts.
   */
  private static final AtomicInteger NEXT_ID = new AtomicInteger((int) (System.currentTimeMillis() & 0x3fffffff));

  private PushNotifications() {}

  /** Creates the channel if it does not already exist. */
  static void ensureChannel(Context context) {
    // Channels exist only from API 26. Earlier versions ignore the channel id given to the
    // builder.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      return;
    }
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    // An existing channel is left untouched, so settings the user changed on it are kept.
    if (manager == null || manager.getNotificationChannel(CHANNEL_ID) != null) {
      return;
    }
    NotificationChannel channel = new NotificationChannel(
      CHANNEL_ID,
      context.getString(R.string.push_channel_name),
      NotificationManager.IMPORTANCE_HIGH
    );
    channel.setDescription(context.getString(R.string.push_channel_description));
    manager.createNotificationChannel(channel);
  }

  /**
   * The JS-shaped form the app works with in both directions. A structured
   * `payload` data key is unpacked, with the message's own title and body
   * filling whatever the payload left unset; without one, the data keys become
   * the payload. Returns null when the result has neither a title nor a body.
   */
  static JSObject payloadOf(Map<String, String> data, String notificationTitle, String notificationBody) {
    JSObject payload = null;
    String structured = data.get(DATA_PAYLOAD);
    if (structured != null) {
      try {
        // Malformed JSON falls through to the flat data-key form below.
        payload = new JSObject(structured);
      } catch (JSONException ignored) {
      }
    }
    if (payload == null) {
      payload = new JSObject();
      for (Map.Entry<String, String> entry : data.entrySet()) {
        // The structured key is skipped so its raw JSON text never shows up as a field.
        if (entry.getValue() != null && !DATA_PAYLOAD.equals(entry.getKey())) {
          payload.put(entry.getKey(), entry.getValue());
        }
      }
    }
    if (text(payload, "title") == null && notificationTitle != null) {
      payload.put("title", notificationTitle);
    }
    if (text(payload, "body") == null && notificationBody != null) {
      payload.put("body", notificationBody);
    }
    return text(payload, "title") == null && text(payload, "body") == null ? null : payload;
  }

  /** Posts a message as a visible notification the user can tap. */
  static void show(Context context, JSObject payload) {
    NotificationManagerCompat manager = NotificationManagerCompat.from(context);
    // Nothing is built or posted while the user has notifications turned off.
    if (!manager.areNotificationsEnabled()) {
      return;
    }
    ensureChannel(context);
    String title = text(payload, "title");
    String body = text(payload, "body");
    String tag = text(payload, "tag");
    // The tag is the dedupe key: a retried or replayed delivery that names the
    // same tag replaces the earlier entry instead of stacking a second one.
    // Without a tag every post is a candidate duplicate, so ids never repeat.
    int id = tag != null ? 0 : NEXT_ID.incrementAndGet();

    Intent intent = new Intent(context, MainActivity.class)
      .setAction(ACTION_TAP)
      .putExtra(EXTRA_PAYLOAD, payload.toString())
      .putExtra(EXTRA_SECRET, tapSecret(context))
      .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    PendingIntent pending = PendingIntent.getActivity(
      context,
      tag != null ? tag.hashCode() : id,
      intent,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );

    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
      .setSmallIcon(R.drawable.ic_stat_notify)
      .setContentTitle(title != null ? title : context.getString(R.string.app_name))
      .setAutoCancel(true)
      .setPriority(NotificationCompat.PRIORITY_HIGH)
      .setContentIntent(pending);
    if (body != null) {
      builder.setContentText(body).setStyle(new NotificationCompat.BigTextStyle().bigText(body));
    }
    try {
      manager.notify(tag, id, builder.build());
    } catch (SecurityException ignored) {
      // Posting without the notification permission throws; the notification is dropped.
    }
  }

  /**
   * The payload a notification tap carries, or null for any other intent. The
   * extras are consumed on read so the same tap is not delivered twice.
   *
   * An intent relaunched from recents (FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) is
   * refused, as is one whose secret does not match this install's tap secret.
   */
  static JSObject tappedPayload(Context context, Intent intent) {
    if (intent == null || !ACTION_TAP.equals(intent.getAction())) {
      return null;
    }
    // A relaunch from recents replays the original extras and would deliver the same tap again.
    if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
      return null;
    }
    String payload = intent.getStringExtra(EXTRA_PAYLOAD);
    String secret = intent.getStringExtra(EXTRA_SECRET);
    // Extras are removed before the checks, so even a refused intent cannot be read later.
    intent.removeExtra(EXTRA_PAYLOAD);
    intent.removeExtra(EXTRA_SECRET);
    if (payload == null || !sameSecret(secret, tapSecret(context))) {
      return null;
    }
    try {
      return new JSObject(payload);
    } catch (JSONException ignored) {
      return null;
    }
  }

  /**
   * The random secret that authenticates notification taps within a single
   * install. It is kept in app-private storage.
   */
  static synchronized String tapSecret(Context context) {
    SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    String secret = prefs.getString(PREF_SECRET, null);
    // An empty stored value is replaced as well, since sameSecret never matches an empty expected
    // secret.
    if (secret == null || secret.isEmpty()) {
      secret = UUID.randomUUID().toString();
      // apply() writes in the background, but later reads in this process already see the value.
      // synchronized stops two threads from each minting a different secret.
      prefs.edit().putString(PREF_SECRET, secret).apply();
    }
    return secret;
  }

  /**
   * Null on either side, or an empty expected secret, never matches. MessageDigest.isEqual
   * compares without returning early at the first differing byte.
   */
  static boolean sameSecret(String given, String expected) {
    return given != null
      && expected != null
      && !expected.isEmpty()
      && MessageDigest.isEqual(
        given.getBytes(StandardCharsets.UTF_8),
        expected.getBytes(StandardCharsets.UTF_8)
      );
  }

  /** Nonblank strings only: a field the payload sets to "" or null counts as absent. */
  private static String text(JSObject payload, String key) {
    Object value = payload.opt(key);
    // Numbers, objects and whitespace-only strings also count as absent.
    return value instanceof String && !((String) value).trim().isEmpty() ? (String) value : null;
  }
}
