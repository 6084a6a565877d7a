// Stand-in for androidx.core's NotificationCompat, served only as an AAR that Maven puts on no
// class path. It builds a real android.app.Notification; the setters keep the one-letter names
// that the callers use.
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

public final class NotificationCompat {
  public static final int PRIORITY_MAX = 2;

  public static final class Builder {
    private final Notification.Builder builder;

    public Builder(Context context, String channelId) {
      builder = Build.VERSION.SDK_INT >= 26
          ? new Notification.Builder(context, channelId)
          : new Notification.Builder(context);
    }

    public Builder(Context context) {
      builder = new Notification.Builder(context);
    }

    /** Auto-cancel. */
    public Builder d(boolean autoCancel) {
      builder.setAutoCancel(autoCancel);
      return this;
    }

    /** The intent sent when the notification is clicked. */
    public Builder e(PendingIntent intent) {
      builder.setContentIntent(intent);
      return this;
    }

    /** The text. */
    public Builder f(CharSequence text) {
      builder.setContentText(text);
      return this;
    }

    /** The title. */
    public Builder g(CharSequence title) {
      builder.setContentTitle(title);
      return this;
    }

    /** Ongoing. */
    public Builder i(boolean ongoing) {
      builder.setOngoing(ongoing);
      return this;
    }

    /** The priority, PRIORITY_MAX at most. */
    public Builder j(int priority) {
      builder.setPriority(priority);
      return this;
    }

    /** The small icon's resource id. */
    public Builder k(int icon) {
      builder.setSmallIcon(icon);
      return this;
    }

    /** Builds the notification. */
    public Notification a() {
      return builder.build();
    }
  }
}
