/*
 * Registers receivers with the app's LocalBroadcastManager, remembering each under a group key so
 * that unregisterAll can remove every one of them. BroadcastGroupAdapter defines no equals, so two
 * keys built from the same name still form separate groups.
 */
package com.mirabex.tunekast3.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Registers local receivers by group and unregisters them all at once. */
public class BroadcastManager {
    private final LocalBroadcastManager lbm;
    /**
     * The linked map keeps groups in the order they were first used, so unregistering follows
     * registration order.
     */
    private final Map<BroadcastGroupAdapter, List<BroadcastReceiver>> groups = new LinkedHashMap<>();

    public BroadcastManager(Context context) {
        lbm = LocalBroadcastManager.getInstance(context);
    }

    public BroadcastReceiver getAndRegister(BroadcastGroupAdapter group, BroadcastReceiver receiver, IntentFilter filter) {
        List<BroadcastReceiver> list = groups.get(group);
        if (list == null) {
            list = new ArrayList<>();
            groups.put(group, list);
        }
        // A receiver registered twice is listed twice.
        list.add(receiver);
        lbm.registerReceiver(receiver, filter);
        return receiver;
    }

    public void unregisterAll() {
        for (List<BroadcastReceiver> list : groups.values()) {
            for (BroadcastReceiver receiver : list) {
                lbm.unregisterReceiver(receiver);
            }
        }
        // Clearing makes a second unregisterAll call a no-op.
        groups.clear();
    }
}
