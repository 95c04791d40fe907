/* Stand-in for the shrunk androidx notification manager: hands posting on to NotificationManagerCompat. */
package androidx.core.app;

import android.app.Notification;
import android.content.Context;

public class j {

    private final NotificationManagerCompat manager;

    private j(NotificationManagerCompat manager) {
        this.manager = manager;
    }

    /**
     * Returns a manager for the given context.
     */
    public static j a(Context context) {
        return new j(NotificationManagerCompat.from(context));
    }

    /**
     * Posts the notification under the given id, replacing any earlier one with that id.
     */
    public void a(int id, Notification notification) {
        manager.notify(id, notification);
    }
}
