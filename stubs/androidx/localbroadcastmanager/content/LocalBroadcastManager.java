// Stand-in for androidx's LocalBroadcastManager, served only as an AAR that Maven puts on no class
// path. Broadcasts stay in the app: each one goes to the receivers whose filter matches it, on the
// main looper, unless it has unregistered by then.
package androidx.localbroadcastmanager.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class LocalBroadcastManager {
  private static LocalBroadcastManager instance;

  private final Context appContext;
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  private final Map<BroadcastReceiver, IntentFilter> receivers = new LinkedHashMap<>();

  private LocalBroadcastManager(Context appContext) {
    this.appContext = appContext;
  }

  /** The application's one manager. */
  public static synchronized LocalBroadcastManager getInstance(Context context) {
    Context appContext = context.getApplicationContext();
    if (instance == null || instance.appContext != appContext) {
      instance = new LocalBroadcastManager(appContext);
    }
    return instance;
  }

  public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
    receivers.put(receiver, filter);
  }

  public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
    receivers.remove(receiver);
  }

  /** Returns whether any receiver matched the intent. */
  public synchronized boolean sendBroadcast(Intent intent) {
    List<BroadcastReceiver> matched = new ArrayList<>();
    for (Map.Entry<BroadcastReceiver, IntentFilter> entry : receivers.entrySet()) {
      if (entry.getValue().match(appContext.getContentResolver(), intent, false, "LocalBroadcast") >= 0) {
        matched.add(entry.getKey());
      }
    }
    for (BroadcastReceiver receiver : matched) {
      mainHandler.post(() -> {
        if (isRegistered(receiver)) {
          receiver.onReceive(appContext, intent);
        }
      });
    }
    return !matched.isEmpty();
  }

  private synchronized boolean isRegistered(BroadcastReceiver receiver) {
    return receivers.containsKey(receiver);
  }
}
