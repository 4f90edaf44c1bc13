// Stand-in for androidx LocalBroadcastManager (not served by a reachable registry): in-process broadcasts.
package androidx.localbroadcastmanager.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/** Delivers intents to receivers registered in this process, on the main looper. */
public final class LocalBroadcastManager {

    private static LocalBroadcastManager instance;

    private final Context appContext;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Object[]> registrations = new ArrayList<>();

    private LocalBroadcastManager(Context appContext) {
        this.appContext = appContext;
    }

    /**
     * When the application context differs, this makes a new instance with no registrations, while
     * androidx keeps its first instance for the life of the process.
     */
    public static synchronized LocalBroadcastManager getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.appContext != app) {
            instance = new LocalBroadcastManager(app);
        }
        return instance;
    }

    public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        registrations.add(new Object[] {receiver, filter});
    }

    public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
        for (int i = registrations.size() - 1; i >= 0; i--) {
            if (registrations.get(i)[0] == receiver) {
                registrations.remove(i);
            }
        }
    }

    /**
     * Delivery is always posted to the main looper; there is no sendBroadcastSync here, unlike
     * androidx.
     */
    public boolean sendBroadcast(final Intent intent) {
        final List<BroadcastReceiver> receivers = matching(intent);
        if (receivers.isEmpty()) {
            return false;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                deliver(intent, receivers);
            }
        });
        return true;
    }

    private synchronized List<BroadcastReceiver> matching(Intent intent) {
        String type = intent.resolveTypeIfNeeded(appContext.getContentResolver());
        List<BroadcastReceiver> result = new ArrayList<>();
        for (Object[] r : registrations) {
            if (((IntentFilter) r[1]).match(intent.getAction(), type, intent.getScheme(), intent.getData(),
                    intent.getCategories(), "LocalBroadcastManager") >= 0 && !result.contains(r[0])) {
                result.add((BroadcastReceiver) r[0]);
            }
        }
        return result;
    }

    private void deliver(Intent intent, List<BroadcastReceiver> receivers) {
        for (BroadcastReceiver receiver : receivers) {
            if (isRegistered(receiver)) {
                receiver.onReceive(appContext, intent);
            }
        }
    }

    private synchronized boolean isRegistered(BroadcastReceiver receiver) {
        for (Object[] r : registrations) {
            if (r[0] == receiver) {
                return true;
            }
        }
        return false;
    }
}
