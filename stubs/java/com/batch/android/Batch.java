// Stand-in for the push service SDK (com.batch.android), which no registry serves: it only keeps
// the notification types the app asks for.
package com.batch.android;

import java.util.EnumSet;

public final class Batch {
    public static final class Push {
        private static EnumSet<PushNotificationType> notificationsType = EnumSet.allOf(PushNotificationType.class);

        public static void setNotificationsType(EnumSet<PushNotificationType> types) {
            notificationsType = EnumSet.copyOf(types);
        }

        public static EnumSet<PushNotificationType> getNotificationsType() {
            return EnumSet.copyOf(notificationsType);
        }
    }
}
