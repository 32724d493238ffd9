// Stand-in for the Pushe SDK: what the app hears of its notifications.
package co.pushe.plus.notification;

import java.util.Map;

public interface PusheNotificationListener {
    void onNotification(NotificationData data);

    void onNotificationClick(NotificationData data);

    void onNotificationButtonClick(NotificationButtonData action, NotificationData data);

    void onCustomContentNotification(Map<String, Object> content);

    void onNotificationDismiss(NotificationData data);
}
