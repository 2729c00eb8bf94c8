// Stand-in for the push service SDK (com.batch.android), which no registry serves: it only keeps
// the notification types the app asks for.
package com.batch.android;

public enum PushNotificationType {
    NONE,
    SOUND,
    VIBRATE,
    LIGHTS,
    ALERT
}
