package com.norlalor.family;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.view.WindowManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

/**
 * Capacitor bridge into {@link CallSessionService}: requests the
 * microphone/camera permissions a call needs, starts and stops the
 * foreground "in a call" notification (keeping the screen on while it
 * runs), and switches the audio output between earpiece and loudspeaker.
 */
@CapacitorPlugin(
    name = "CallSession",
    permissions = {
        @Permission(alias = "microphone", strings = { Manifest.permission.RECORD_AUDIO }),
        @Permission(alias = "camera", strings = { Manifest.permission.CAMERA }),
        @Permission(alias = "notifications", strings = { Manifest.permission.POST_NOTIFICATIONS }),
    }
)
public class CallSessionPlugin extends Plugin {

    /** Current grant state of the microphone and camera permissions. */
    private JSObject mediaPermissionResult() {
        // Both keys are always present, so the camera state is reported even when only the
        // microphone was requested.
        JSObject result = new JSObject();
        result.put("microphone", getPermissionState("microphone") == PermissionState.GRANTED);
        result.put("camera", getPermissionState("camera") == PermissionState.GRANTED);
        return result;
    }

    /**
     * Requests the microphone permission, plus the camera for
     * {@code video: true}. Resolves right away when all of them are
     * already granted, so no dialog is shown again.
     */
    @PluginMethod
    public void requestMediaPermissions(PluginCall call) {
        // A missing "video" option means audio only, which asks for the microphone alone.
        final boolean requestCamera = Boolean.TRUE.equals(call.getBoolean("video", false));
        final String[] media = requestCamera
            ? new String[] { "microphone", "camera" }
            : new String[] { "microphone" };
        // The loop does not stop early. If any one alias is not granted, every alias in the list
        // is requested again.
        boolean allAlreadyGranted = true;
        for (String alias : media) {
            if (getPermissionState(alias) != PermissionState.GRANTED) {
                allAlreadyGranted = false;
            }
        }
        if (allAlreadyGranted) {
            call.resolve(mediaPermissionResult());
            return;
        }
        // The callback resolves even on denial, so JS has to read the returned booleans rather
        // than expect a rejection.
        requestPermissionForAliases(media, call, "mediaPermissionsCallback");
    }

    @PermissionCallback
    private void mediaPermissionsCallback(PluginCall call) {
        call.resolve(mediaPermissionResult());
    }

    // Missing title and body become empty strings. The service replaces an empty title with its
    // default title.
    @PluginMethod
    public void start(PluginCall call) {
        Context ctx = getContext();
        Intent intent = new Intent(ctx, CallSessionService.class);
        intent.putExtra(CallSessionService.EXTRA_TITLE, call.getString("title", ""));
        intent.putExtra(CallSessionService.EXTRA_BODY, call.getString("body", ""));
        intent.putExtra(CallSessionService.EXTRA_VIDEO, Boolean.TRUE.equals(call.getBoolean("video", false)));

        // API 33+ needs POST_NOTIFICATIONS before the foreground-service
        // notification can be shown; the service is started from the
        // permission callback either way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && getPermissionState("notifications") != PermissionState.GRANTED) {
            // Capacitor keeps the call, so the callback reads the same options to rebuild the
            // intent.
            requestPermissionForAlias("notifications", call, "notificationsCallbackThenStart");
            return;
        }

        startService(intent);
        keepScreenOn(true);
        call.resolve();
    }

    @PermissionCallback
    private void notificationsCallbackThenStart(PluginCall call) {
        // This builds the same extras as start(), so keep the two in step when adding options.
        Context ctx = getContext();
        Intent intent = new Intent(ctx, CallSessionService.class);
        intent.putExtra(CallSessionService.EXTRA_TITLE, call.getString("title", ""));
        intent.putExtra(CallSessionService.EXTRA_BODY, call.getString("body", ""));
        intent.putExtra(CallSessionService.EXTRA_VIDEO, Boolean.TRUE.equals(call.getBoolean("video", false)));
        startService(intent);
        keepScreenOn(true);
        call.resolve();
    }

    // From API 26 a foreground start goes through startForegroundService. CallSessionService then
    // calls startForeground in onStartCommand.
    private void startService(Intent intent) {
        Context ctx = getContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ctx.startForegroundService(intent);
        } else {
            ctx.startService(intent);
        }
    }

    // Clearing screen-on and the speaker here means the next call starts on the earpiece, and the
    // audio mode goes back to normal once the call is over.
    @PluginMethod
    public void stop(PluginCall call) {
        Context ctx = getContext();
        ctx.stopService(new Intent(ctx, CallSessionService.class));
        keepScreenOn(false);
        setSpeakerphone(false);
        AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        if (am != null) am.setMode(AudioManager.MODE_NORMAL);
        call.resolve();
    }

    /**
     * Routes the audio output to the loudspeaker ({@code on: true}) or
     * back to the earpiece ({@code on: false}).
     */
    @PluginMethod
    public void setSpeaker(PluginCall call) {
        // A missing "on" option routes audio to the earpiece.
        setSpeakerphone(Boolean.TRUE.equals(call.getBoolean("on", false)));
        call.resolve();
    }

    private void keepScreenOn(boolean enabled) {
        // Window flags must be changed on the UI thread.
        getActivity().runOnUiThread(() -> {
            if (enabled) getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            else getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        });
    }

    private void setSpeakerphone(boolean on) {
        Context ctx = getContext();
        AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        // Without an AudioManager nothing changes, but the call still resolves.
        if (am == null) return;
        // Switch to communication mode when turning the speaker on or off
        // from an active speaker; otherwise leave the current mode alone.
        am.setMode(on || am.isSpeakerphoneOn() ? AudioManager.MODE_IN_COMMUNICATION : am.getMode());
        // Routing is set after the mode change above.
        am.setSpeakerphoneOn(on);
    }
}
