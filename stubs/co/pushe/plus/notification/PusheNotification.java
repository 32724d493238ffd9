// Stand-in for the Pushe SDK: its notification service, which tells the app of taps.
package co.pushe.plus.notification;

public class PusheNotification {

    private volatile PusheNotificationListener listener;

    public void setNotificationListener(PusheNotificationListener listener) {
        this.listener = listener;
    }

    /** The person's part: a tap on the notification, or on its button when one is given. */
    public void click(NotificationData data, NotificationButtonData button) {
        PusheNotificationListener current = listener;
        if (current == null) return;
        if (button == null) {
            current.onNotificationClick(data);
        } else {
            current.onNotificationButtonClick(button, data);
        }
    }
}
