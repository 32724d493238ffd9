package com.norlalor.family;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

/**
 * Foreground service that runs for as long as a call is in progress:
 * started by {@code CallSessionPlugin.start()} and stopped by
 * {@code CallSessionPlugin.stop()}. It shows an ongoing "in a call"
 * notification that keeps the process alive while the app is in the
 * background.
 */
public class CallSessionService extends Service {

    /**
     * These keys are shared with CallSessionPlugin and match the JS option names.
     */
    static final String EXTRA_TITLE = "title";
    static final String EXTRA_BODY = "body";
    static final String EXTRA_VIDEO = "video";

    private static final String CHANNEL_ID = "norlalor_call_session";
    /**
     * The ID is fixed, so a repeated start replaces the one notification instead of adding
     * another.
     */
    private static final int NOTIFICATION_ID = 7101;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // These checks let a null intent fall through to the defaults below.
        String title = intent != null ? intent.getStringExtra(EXTRA_TITLE) : null;
        String body = intent != null ? intent.getStringExtra(EXTRA_BODY) : null;
        boolean video = intent != null && intent.getBooleanExtra(EXTRA_VIDEO, false);
        // A missing or empty title falls back to the string resource. A missing body becomes empty
        // text.
        if (title == null || title.isEmpty()) title = getString(R.string.call_session_title);

        ensureChannel();

        Intent openApp = new Intent(this, MainActivity.class);
        // SINGLE_TOP with CLEAR_TOP brings the running MainActivity forward, and it receives the
        // tap through onNewIntent.
        openApp.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent on every start.
        // FLAG_IMMUTABLE is needed because API 31+ requires a mutability flag.
        PendingIntent pending = PendingIntent.getActivity(
            this,
            0,
            openApp,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );

        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_call)
            .setContentTitle(title)
            .setContentText(body != null ? body : "")
            .setOngoing(true)
            .setSilent(true)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setContentIntent(pending)
            .build();

        // The microphone and camera service-type constants exist from API 30.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Video calls also claim the camera foreground-service type;
            // audio-only calls declare the microphone alone.
            int fgsType = video
                ? (ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE | ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA)
                : ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
            startForeground(NOTIFICATION_ID, notification, fgsType);
        } else {
            // Before API 30 no service type is passed.
            startForeground(NOTIFICATION_ID, notification);
        }
        // Not recreated after the process is killed: the call itself
        // would be gone, so the notification must not come back.
        return Service.START_NOT_STICKY;
    }

    private void ensureChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm == null) return;
        // The channel is created once, and later starts leave it as it is.
        if (nm.getNotificationChannel(CHANNEL_ID) != null) return;
        // IMPORTANCE_LOW makes no sound, matching setSilent on the notification.
        NotificationChannel channel = new NotificationChannel(
            CHANNEL_ID,
            getString(R.string.call_session_channel),
            NotificationManager.IMPORTANCE_LOW
        );
        channel.setShowBadge(false);
        nm.createNotificationChannel(channel);
    }

    @Override
    public void onDestroy() {
        // Removes the ongoing notification together with the service.
        stopForeground(true);
        super.onDestroy();
    }
}
