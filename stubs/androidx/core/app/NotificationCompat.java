// Stand-in for androidx.core's NotificationCompat, served only as an AAR that Maven puts on no
// class path. It builds a real android.app.Notification.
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
      builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
          ? new Notification.Builder(context, channelId)
          : new Notification.Builder(context);
    }

    public Builder(Context context) {
      builder = new Notification.Builder(context);
    }

    public Builder setAutoCancel(boolean autoCancel) {
      builder.setAutoCancel(autoCancel);
      return this;
    }

    /** The intent sent when the notification is clicked. */
    public Builder setContentIntent(PendingIntent intent) {
      builder.setContentIntent(intent);
      return this;
    }

    public Builder setContentText(CharSequence text) {
      builder.setContentText(text);
      return this;
    }

    public Builder setContentTitle(CharSequence title) {
      builder.setContentTitle(title);
      return this;
    }

    public Builder setOngoing(boolean ongoing) {
      builder.setOngoing(ongoing);
      return this;
    }

    /** The priority, PRIORITY_MAX at most. */
    public Builder setPriority(int priority) {
      builder.setPriority(priority);
      return this;
    }

    public Builder setSmallIcon(int icon) {
      builder.setSmallIcon(icon);
      return this;
    }

    public Notification build() {
      return builder.build();
    }
  }
}
