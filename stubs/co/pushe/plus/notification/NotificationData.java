// Stand-in for the Pushe SDK: a notification as its push server delivered it.
package co.pushe.plus.notification;

import java.util.Map;

public class NotificationData {

    private final String title;
    private final String content;
    private final Map<String, Object> customContent;

    public NotificationData(String title, String content, Map<String, Object> customContent) {
        this.title = title;
        this.content = content;
        this.customContent = customContent;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public Map<String, Object> getCustomContent() {
        return customContent;
    }
}
