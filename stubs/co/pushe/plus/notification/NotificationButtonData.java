// Stand-in for the Pushe SDK: a button on a notification.
package co.pushe.plus.notification;

public class NotificationButtonData {}
