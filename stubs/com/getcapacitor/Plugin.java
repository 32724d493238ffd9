// Stand-in for Capacitor's Android bridge: the base of every plugin, with its listeners and permissions.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Plugin {

    private Bridge bridge;
    private final Map<String, List<PluginCall>> listeners = new HashMap<>();
    // Retained events that found no listener, delivered to the first one that registers.
    private final Map<String, List<JSObject>> retained = new HashMap<>();

    void setBridge(Bridge bridge) {
        this.bridge = bridge;
    }

    public void load() {}

    public Bridge getBridge() {
        return bridge;
    }

    public Context getContext() {
        return bridge.getActivity();
    }

    public Activity getActivity() {
        return bridge.getActivity();
    }

    /** The renderer's listener: every later event named {@code eventName} resolves this call again. */
    @PluginMethod
    public void addListener(PluginCall call) {
        String eventName = call.getString("eventName", "");
        List<JSObject> kept;
        synchronized (this) {
            listeners.computeIfAbsent(eventName, name -> new ArrayList<>()).add(call);
            kept = retained.remove(eventName);
        }
        if (kept != null) for (JSObject data : kept) call.resolve(data);
    }

    public synchronized boolean hasListeners(String eventName) {
        List<PluginCall> calls = listeners.get(eventName);
        return calls != null && !calls.isEmpty();
    }

    protected void notifyListeners(String eventName, JSObject data, boolean retainUntilConsumed) {
        List<PluginCall> calls;
        synchronized (this) {
            if (!hasListeners(eventName)) {
                if (retainUntilConsumed) retained.computeIfAbsent(eventName, name -> new ArrayList<>()).add(data);
                return;
            }
            calls = new ArrayList<>(listeners.get(eventName));
        }
        for (PluginCall call : calls) call.resolve(data);
    }

    /** GRANTED only when the context holds every permission of the alias. */
    public PermissionState getPermissionState(String alias) {
        // In this stub any permission that is not held gives PROMPT, whereas Capacitor can also
        // report DENIED or PROMPT_WITH_RATIONALE.
        for (String permission : permissions(alias)) {
            if (getContext().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return PermissionState.PROMPT;
            }
        }
        return PermissionState.GRANTED;
    }

    protected void requestPermissionForAlias(String alias, PluginCall call, String callbackName) {
        requestPermissionForAliases(new String[] { alias }, call, callbackName);
    }

    protected void requestPermissionForAliases(String[] aliases, PluginCall call, String callbackName) {
        List<String> permissions = new ArrayList<>();
        for (String alias : aliases) permissions.addAll(permissions(alias));
        bridge.requestPermissions(this, permissions.toArray(new String[0]), call, callbackName);
    }

    private List<String> permissions(String alias) {
        for (Permission permission : getClass().getAnnotation(CapacitorPlugin.class).permissions()) {
            if (permission.alias().equals(alias)) return Arrays.asList(permission.strings());
        }
        return new ArrayList<>();
    }
}
