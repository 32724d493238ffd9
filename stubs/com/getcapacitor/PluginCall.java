// Stand-in for Capacitor's Android bridge: one call from the renderer, its options and how it ended.
package com.getcapacitor;

import java.util.function.Consumer;

import org.json.JSONArray;

public class PluginCall {

    private final JSObject data;
    // Hears each ending: a resolve or a reject, and for a listener every event.
    private final Consumer<PluginCall> onResult;
    private volatile JSObject result;
    private volatile String errorMessage;
    private volatile String errorCode;

    /**
     * Capacitor's PluginCall is built from a message handler, plugin id, callback id, method name
     * and data, but this stub takes only the data and a hook for each ending.
     */
    public PluginCall(JSObject data, Consumer<PluginCall> onResult) {
        this.data = data;
        this.onResult = onResult;
    }

    public String getString(String key, String defaultValue) {
        Object value = data.opt(key);
        return value instanceof String ? (String) value : defaultValue;
    }

    public Boolean getBoolean(String key, Boolean defaultValue) {
        Object value = data.opt(key);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public JSArray getArray(String key) {
        JSONArray value = data.optJSONArray(key);
        if (value == null) return null;
        JSArray array = new JSArray();
        for (int i = 0; i < value.length(); i++) array.put(value.opt(i));
        return array;
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject value) {
        result = value;
        onResult.accept(this);
    }

    public void reject(String message) {
        reject(message, (String) null);
    }

    public void reject(String message, Exception exception) {
        // This stub drops the exception, whereas Capacitor's PluginCall passes it on with the
        // rejection.
        reject(message, (String) null);
    }

    public void reject(String message, String code) {
        errorMessage = message;
        errorCode = code;
        onResult.accept(this);
    }

    /** What the call resolved with last, or null. */
    public JSObject getResult() {
        return result;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
