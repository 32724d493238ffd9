// Stand-in for Capacitor's Android bridge: loads the registered plugins, routes the renderer's calls
// to them and tells which web bundle it serves. It has no WebView and runs no JavaScript.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Bridge {

    private final Activity activity;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Map<Integer, Runnable> permissionCallbacks = new HashMap<>();
    private int lastRequestCode;
    private volatile String served;

    /**
     * Capacitor builds its Bridge through Bridge.Builder, but this stub's constructor takes the
     * activity and plugin classes directly and loads each plugin at once.
     */
    Bridge(Activity activity, List<Class<? extends Plugin>> pluginClasses) {
        this.activity = activity;
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            try {
                Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
                plugin.setBridge(this);
                plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), plugin);
                plugin.load();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create " + pluginClass.getName(), e);
            }
        }
        // What Capacitor persists, read once the plugins have loaded: a downloaded bundle's folder,
        // or "" for the built-in one.
        String basePath = activity.getSharedPreferences("CapWebViewSettings", Context.MODE_PRIVATE)
            .getString("serverBasePath", "");
        if (!basePath.isEmpty() && new File(basePath).isDirectory()) {
            setServerBasePath(basePath);
        } else {
            setServerAssetPath("public");
        }
    }

    public Activity getActivity() {
        return activity;
    }

    /** Where the web bundle is served from: a downloaded folder, or the built-in assets. */
    public String getServedPath() {
        return served;
    }

    public void setServerBasePath(String path) {
        served = path;
    }

    public void setServerAssetPath(String path) {
        served = "file:///android_asset/" + path;
    }

    /** A call from the renderer: runs the plugin's {@code @PluginMethod} of that name. */
    public void callPluginMethod(String pluginId, String methodName, PluginCall call) {
        Plugin plugin = plugins.get(pluginId);
        if (plugin != null) {
            for (Method method : plugin.getClass().getMethods()) {
                if (method.getName().equals(methodName) && method.isAnnotationPresent(PluginMethod.class)) {
                    invoke(method, plugin, call);
                    return;
                }
            }
        }
        call.reject(pluginId + "." + methodName + " is not implemented", "UNIMPLEMENTED");
    }

    /**
     * In this stub the request goes through Activity.requestPermissions with a counted request
     * code, and the callback is found only by its name. Capacitor's plugins ask through an
     * activity-result launcher instead.
     */
    void requestPermissions(Plugin plugin, String[] permissions, PluginCall call, String callbackName) {
        Method callback;
        try {
            callback = plugin.getClass().getDeclaredMethod(callbackName, PluginCall.class);
        } catch (NoSuchMethodException e) {
            call.reject("no permission callback " + callbackName);
            return;
        }
        callback.setAccessible(true);
        int requestCode;
        synchronized (permissionCallbacks) {
            requestCode = ++lastRequestCode;
            permissionCallbacks.put(requestCode, () -> invoke(callback, plugin, call));
        }
        activity.requestPermissions(permissions, requestCode);
    }

    /** The answer to a permission dialog runs the plugin's callback with the call that asked. */
    void onRequestPermissionsResult(int requestCode) {
        Runnable callback;
        synchronized (permissionCallbacks) {
            callback = permissionCallbacks.remove(requestCode);
        }
        if (callback != null) callback.run();
    }

    private static void invoke(Method method, Plugin plugin, PluginCall call) {
        try {
            method.invoke(plugin, call);
        } catch (InvocationTargetException e) {
            call.reject(String.valueOf(e.getCause()));
        } catch (IllegalAccessException e) {
            call.reject(e.getMessage());
        }
    }
}
