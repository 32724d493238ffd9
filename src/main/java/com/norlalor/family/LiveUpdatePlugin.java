package com.norlalor.family;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import androidx.core.content.pm.PackageInfoCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Web-bundle live update for the direct APK: downloads a zipped bundle
 * over HTTPS, checks its SHA-256, extracts it under the files directory
 * and points Capacitor's {@code serverBasePath} at it.
 *
 * Safety model: a pending update gets {@link #MAX_UNCONFIRMED_BOOTS}
 * unconfirmed boots; if the app never calls {@link #notifyReady}, the
 * next boot rolls back to the previous bundle (or the built-in one) in
 * native code. Builds where the mechanism is not allowed refuse every
 * call and forget all downloads.
 *
 * Binary change detection: on the first boot of a new binary (version
 * code, version name or store flavor changed) all downloads are wiped
 * and the server path is reset, so that start runs the built-in bundle.
 */
@CapacitorPlugin(name = "LiveUpdate")
public class LiveUpdatePlugin extends Plugin {

    private static final String PREFS = "NorlalorLiveUpdate";
    private static final String CAP_PREFS = "CapWebViewSettings";
    private static final String CAP_SERVER_PATH = "serverBasePath";
    private static final String K_BINARY = "binary";
    private static final String K_CURRENT = "current";
    private static final String K_PREVIOUS = "previous";
    private static final String K_PENDING = "pending";
    private static final String K_ATTEMPTS = "attempts";
    /**
     * apply() sets attempts to 0. Boots 1 and 2 raise it to 1 and 2, and the third boot without
     * notifyReady reaches 3 and rolls back.
     */
    private static final int MAX_UNCONFIRMED_BOOTS = 2;
    /**
     * 60 MiB is 62,914,560 bytes. It limits the downloaded zip, not the extracted size.
     */
    private static final long MAX_BUNDLE_BYTES = 60L * 1024 * 1024;
    /**
     * The version becomes a directory name, so the pattern has no slash. "." and ".." still match
     * and are rejected separately.
     */
    private static final Pattern VERSION = Pattern.compile("^[A-Za-z0-9._-]{1,100}$");
    private static final Pattern SHA256 = Pattern.compile("^[0-9a-fA-F]{64}$");

    // Live updates are only allowed for the direct (non-store) flavor.
    static boolean allowed() {
        return "direct".equals(BuildConfig.FLAVOR_store);
    }

    /**
     * Refusal guard shared by every JS-facing method: returns true (and
     * already rejects the call) where {@link #allowed} is off.
     */
    private static boolean refused(PluginCall call) {
        if (allowed()) return false;
        call.reject("live update is for the direct APK only", "UNAVAILABLE");
        return true;
    }

    /**
     * Resets the server path and deletes every downloaded bundle together
     * with the plugin's stored state.
     */
    static void forgetDownloads(Context context) {
        // commit() (sync) so the reset is on disk before the Bridge reads it.
        context.getSharedPreferences(CAP_PREFS, Context.MODE_PRIVATE)
            .edit().putString(CAP_SERVER_PATH, "").commit();
        // This is the same path as bundlesRoot(), written out because no plugin instance exists
        // here.
        deleteRecursively(new File(context.getFilesDir(), "live-bundles"));
        // clear() also drops K_BINARY, so a later direct build treats its first load as a new
        // binary.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().commit();
    }

    /**
     * Enforces the rollback natively: a pending update still unconfirmed
     * after {@link #MAX_UNCONFIRMED_BOOTS} boots gets rolled back.
     */
    @Override
    public void load() {
        if (!allowed()) {
            forgetDownloads(getContext());
            return;
        }
        SharedPreferences prefs = prefs();
        String binary = binaryId();
        if (!binary.equals(prefs.getString(K_BINARY, ""))) {
            // New binary: drop the old server path and all downloads.
            capPrefs().edit().putString(CAP_SERVER_PATH, "").commit();
            deleteRecursively(bundlesRoot());
            // On a new binary the stored pending, current and previous are discarded, and nothing
            // else runs this boot.
            prefs.edit().clear().putString(K_BINARY, binary).apply();
            return;
        }
        String pending = prefs.getString(K_PENDING, null);
        if (pending == null) return;
        // Each load counts one unconfirmed boot while a version is pending.
        int attempts = prefs.getInt(K_ATTEMPTS, 0) + 1;
        if (attempts <= MAX_UNCONFIRMED_BOOTS) {
            prefs.edit().putInt(K_ATTEMPTS, attempts).apply();
            return;
        }
        // Never confirmed → roll back to the previous bundle (or the
        // built-in build when there's none).
        String previous = prefs.getString(K_PREVIOUS, null);
        File previousDir = previous == null ? null : bundleDir(previous);
        String rollback = "";
        // The previous bundle is used only if its index.html still exists. Otherwise the path is
        // empty and the built-in bundle runs.
        if (previousDir != null && new File(previousDir, "index.html").exists()) {
            rollback = previousDir.getAbsolutePath();
        }
        capPrefs().edit().putString(CAP_SERVER_PATH, rollback).apply();
        deleteRecursively(bundleDir(pending));
        // K_PREVIOUS is kept. K_CURRENT becomes the previous version, or is removed when rolling
        // back to the built-in bundle.
        prefs.edit().remove(K_PENDING).remove(K_ATTEMPTS)
            .putString(K_CURRENT, rollback.isEmpty() ? null : previous).apply();
    }

    @PluginMethod
    public void current(PluginCall call) {
        if (refused(call)) return;
        SharedPreferences prefs = prefs();
        JSObject ret = new JSObject();
        // A pending version is reported ahead of the confirmed one.
        String active = prefs.getString(K_PENDING, prefs.getString(K_CURRENT, null));
        ret.put("version", active != null ? active : "");
        // shellCode is 0 when package info cannot be read.
        ret.put("shellCode", versionCode());
        ret.put("pending", prefs.getString(K_PENDING, null) != null);
        call.resolve(ret);
    }

    /**
     * Downloads and unzips a bundle on a worker thread; the call resolves
     * with the path once the extracted version directory is in place.
     */
    @PluginMethod
    public void download(PluginCall call) {
        if (refused(call)) return;
        String url = call.getString("url", "");
        String sha256 = call.getString("sha256", "");
        String version = call.getString("version", "");
        if (!url.startsWith("https://") || !SHA256.matcher(sha256).matches()
            || !VERSION.matcher(version).matches() || version.equals(".") || version.equals("..")) {
            call.reject("invalid_request");
            return;
        }
        new Thread(() -> {
            File zipFile = new File(getContext().getCacheDir(), "live-" + version + ".zip");
            File staging = new File(bundlesRoot(), version + ".tmp");
            File target = bundleDir(version);
            try {
                // An existing bundle is returned without download, and the given sha256 is not
                // compared again.
                if (new File(target, "index.html").exists()) {
                    // Already downloaded
                    resolvePath(call, target);
                    return;
                }
                String actual = downloadTo(url, zipFile);
                // The comparison ignores case because downloadTo returns lowercase hex, while the
                // pattern accepts either case.
                if (!actual.equalsIgnoreCase(sha256)) {
                    call.reject("checksum_mismatch");
                    return;
                }
                // This clears leftovers from an earlier interrupted extraction.
                deleteRecursively(staging);
                unzipInto(zipFile, staging);
                // Tolerate one extra directory level inside the zip.
                File root = webRoot(staging);
                if (root == null) {
                    call.reject("no_index_html");
                    return;
                }
                // The old directory goes first so the rename does not meet a non-empty target.
                deleteRecursively(target);
                if (!root.renameTo(target)) {
                    call.reject("move_failed");
                    return;
                }
                resolvePath(call, target);
            } catch (Exception e) {
                // Any failure lands here, including HTTP errors, the size limit and zip entries
                // outside the target.
                call.reject("download_failed", e);
            } finally {
                // This runs on every path, including the early returns above.
                zipFile.delete();
                deleteRecursively(staging);
            }
        }).start();
    }

    /**
     * Marks a downloaded bundle as pending; rejected without the
     * directory. {@code now: true} additionally points the running
     * Bridge at it immediately; otherwise it applies on the next start.
     */
    @PluginMethod
    public void apply(PluginCall call) {
        if (refused(call)) return;
        String version = call.getString("version", "");
        boolean now = Boolean.TRUE.equals(call.getBoolean("now", false));
        File dir = bundleDir(version);
        if (!VERSION.matcher(version).matches() || version.equals(".") || version.equals("..")
            || !new File(dir, "index.html").exists()) {
            call.reject("not_downloaded");
            return;
        }
        SharedPreferences prefs = prefs();
        String current = prefs.getString(K_CURRENT, null);
        // Current does not change until notifyReady. Repeated apply calls therefore keep previous
        // at the last confirmed bundle.
        prefs.edit()
            .putString(K_PREVIOUS, current)
            .putString(K_PENDING, version)
            .putInt(K_ATTEMPTS, 0)
            .apply();
        // Written to Capacitor's prefs so the next start serves this directory.
        capPrefs().edit().putString(CAP_SERVER_PATH, dir.getAbsolutePath()).apply();
        if (now) getBridge().setServerBasePath(dir.getAbsolutePath());
        call.resolve();
    }

    /**
     * Confirms a pending bundle as healthy: promote pending →
     * current, reset the attempt counter and delete all other
     * versions except the previous one.
     */
    @PluginMethod
    public void notifyReady(PluginCall call) {
        if (refused(call)) return;
        SharedPreferences prefs = prefs();
        String pending = prefs.getString(K_PENDING, null);
        if (pending != null) {
            prefs.edit()
                .putString(K_CURRENT, pending)
                .remove(K_PENDING)
                .remove(K_ATTEMPTS)
                .apply();
        }
        // Keep only the current and previous bundles.
        String keep = prefs.getString(K_CURRENT, null);
        String previous = prefs.getString(K_PREVIOUS, null);
        // Everything else is deleted, including any ".tmp" staging directory present at the time.
        File[] versions = bundlesRoot().listFiles();
        if (versions != null) {
            for (File dir : versions) {
                String name = dir.getName();
                if (!name.equals(keep) && !name.equals(previous)) deleteRecursively(dir);
            }
        }
        call.resolve();
    }

    /**
     * Back to the built-in bundle: empty server path, delete all
     * downloads and clear the stored state.
     */
    @PluginMethod
    public void reset(PluginCall call) {
        if (refused(call)) return;
        capPrefs().edit().putString(CAP_SERVER_PATH, "").apply();
        deleteRecursively(bundlesRoot());
        // K_BINARY is kept so the next load does not treat this as a new binary.
        prefs().edit().clear().putString(K_BINARY, binaryId()).apply();
        // Point the running Bridge back at the built-in assets too.
        getBridge().setServerAssetPath("public");
        call.resolve();
    }

    private void resolvePath(PluginCall call, File dir) {
        JSObject ret = new JSObject();
        ret.put("path", dir.getAbsolutePath());
        call.resolve(ret);
    }

    /** Downloads url to dest, returns the SHA-256 of what was written. */
    private String downloadTo(String url, File dest) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // The 30 s limit applies to each read, not to the whole download.
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        // Redirects are not followed; anything but a direct 200 fails.
        conn.setInstanceFollowRedirects(false);
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try {
            // A 3xx status also fails, since redirects are off.
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code);
            }
            long total = 0;
            try (InputStream in = new BufferedInputStream(conn.getInputStream());
                 OutputStream out = new FileOutputStream(dest)) {
                byte[] buffer = new byte[65536];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    total += read;
                    // The limit is checked before writing, so the file never exceeds
                    // MAX_BUNDLE_BYTES.
                    if (total > MAX_BUNDLE_BYTES) throw new IOException("bundle too large");
                    digest.update(buffer, 0, read);
                    out.write(buffer, 0, read);
                }
            }
        } finally {
            conn.disconnect();
        }
        StringBuilder hex = new StringBuilder();
        // Each byte gives two lowercase hex digits, 64 characters in all.
        for (byte by : digest.digest()) hex.append(String.format("%02x", by));
        return hex.toString();
    }

    /** Unzips into dest with zip-slip protection. */
    private static void unzipInto(File zipFile, File dest) throws IOException {
        if (!dest.mkdirs() && !dest.isDirectory()) throw new IOException("mkdir " + dest);
        // The trailing separator stops "/x/ab" from accepting "/x/abc/...".
        String destPath = dest.getCanonicalPath() + File.separator;
        try (ZipInputStream zip = new ZipInputStream(new BufferedInputStream(
            new FileInputStream(zipFile)))) {
            ZipEntry entry;
            byte[] buffer = new byte[65536];
            while ((entry = zip.getNextEntry()) != null) {
                File out = new File(dest, entry.getName());
                // Canonical paths resolve ".." segments before the prefix check.
                if (!out.getCanonicalPath().startsWith(destPath)) {
                    throw new IOException("zip entry outside target: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                File parent = out.getParentFile();
                if (parent != null) parent.mkdirs();
                try (OutputStream os = new FileOutputStream(out)) {
                    int read;
                    while ((read = zip.read(buffer)) > 0) os.write(buffer, 0, read);
                }
            }
        }
    }

    /** The directory holding index.html, allowing one zip level. */
    private static File webRoot(File staging) {
        if (new File(staging, "index.html").exists()) return staging;
        File[] children = staging.listFiles();
        // A single level is accepted only when the staging folder has exactly one entry and that
        // entry is a directory.
        if (children != null && children.length == 1 && children[0].isDirectory()
            && new File(children[0], "index.html").exists()) {
            return children[0];
        }
        return null;
    }

    private File bundlesRoot() {
        return new File(getContext().getFilesDir(), "live-bundles");
    }

    private File bundleDir(String version) {
        return new File(bundlesRoot(), version);
    }

    private SharedPreferences prefs() {
        return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private SharedPreferences capPrefs() {
        return getContext().getSharedPreferences(CAP_PREFS, Context.MODE_PRIVATE);
    }

    private long versionCode() {
        try {
            PackageInfo info = getContext().getPackageManager()
                .getPackageInfo(getContext().getPackageName(), 0);
            return PackageInfoCompat.getLongVersionCode(info);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Identity of the running binary: version code, version name and
     * store flavor.
     */
    private String binaryId() {
        try {
            PackageInfo info = getContext().getPackageManager()
                .getPackageInfo(getContext().getPackageName(), 0);
            // With this BuildConfig, for example "10002000/1.0.2/direct".
            return PackageInfoCompat.getLongVersionCode(info)
                + "/" + info.versionName + "/" + BuildConfig.FLAVOR_store;
        } catch (Exception e) {
            return "";
        }
    }

    private static void deleteRecursively(File target) {
        if (target == null || !target.exists()) return;
        File[] children = target.listFiles();
        if (children != null) for (File child : children) deleteRecursively(child);
        target.delete();
    }
}
