// Stand-in for the Pushe SDK and its push server: registration and the notification service.
package co.pushe.plus;

import co.pushe.plus.notification.PusheNotification;

import java.util.UUID;

public final class Pushe {

    private static final PusheNotification NOTIFICATION = new PusheNotification();
    private static volatile String deviceId;
    private static volatile Runnable registrationListener;

    private Pushe() {}

    public static void setRegistrationCompleteListener(Runnable listener) {
        registrationListener = listener;
    }

    /** Null until registration completes. */
    public static String getDeviceId() {
        return deviceId;
    }

    public static boolean isRegistered() {
        return deviceId != null;
    }

    public static <T> T getPusheService(Class<T> service) {
        return service.isInstance(NOTIFICATION) ? service.cast(NOTIFICATION) : null;
    }

    /** The push server's part: registers this device under a fresh id and tells the listener. */
    public static void completeRegistration() {
        deviceId = UUID.randomUUID().toString();
        Runnable listener = registrationListener;
        if (listener != null) listener.run();
    }
}
