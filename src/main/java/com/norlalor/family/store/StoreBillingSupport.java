package com.norlalor.family.store;

import android.content.Context;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Pure helpers for the native store-billing plugin.
 *
 * <p>Holds the refusal rules, the request parsing and the plugin's result shape, so they
 * need no Android {@code Context} beyond {@link #bundledWebChannel} (which needs assets).
 */
public final class StoreBillingSupport {

    /** Refusal codes. */
    public static final String NOT_SIGNED_IN = "not_signed_in";
    public static final String STORE_UNAVAILABLE = "store_unavailable";
    public static final String FAILED = "failed";
    public static final String ALREADY_OWNED = "already_owned";

    /** The asset in which the bundled web content declares its channel. */
    public static final String BUILD_CHANNEL_ASSET = "public/build-channel.json";

    private StoreBillingSupport() {}

    /**
     * The {@code channel} the bundled {@code public/build-channel.json} declares, or
     * {@code null} if the asset is absent, unreadable or names no channel.
     */
    public static String bundledWebChannel(Context context) {
        try (InputStream in = context.getAssets().open(BUILD_CHANNEL_ASSET)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            // Bounded read: stop once 16 KiB have been buffered.
            while ((n = in.read(buf)) > 0 && out.size() < 16 * 1024) out.write(buf, 0, n);
            // A file cut off at the cap is incomplete JSON, so parsing throws and the result is
            // null.
            String channel = new JSONObject(
                    new String(out.toByteArray(), StandardCharsets.UTF_8))
                    .optString("channel", "");
            return channel.isEmpty() ? null : channel;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Why this build must refuse every store-billing request, or {@code null} when it
     * may serve one.
     *
     * <p>Refuses unless ALL hold: {@code channel} is non-empty and not "direct"; the bundled
     * web content declares the SAME channel; the Capacitor sync channel (default "direct")
     * agrees; and a store key is configured.
     *
     * @param channel       the declared channel
     * @param capChannel    the channel of the Capacitor sync this binary was built with
     * @param webChannel    the channel the bundled web content declares
     * @param configuredKey the store key; blank when unset
     */
    public static String refusal(String channel, String capChannel, String webChannel, String configuredKey) {
        // Checks run in a fixed order and the first failure is the reason returned.
        if (channel == null || channel.isEmpty() || "direct".equals(channel)) {
            return "not a store build";
        }
        if (webChannel == null) {
            return "the web bundle names no channel";
        }
        // Only the web value is trimmed; the match is exact and case-sensitive.
        if (!channel.equals(webChannel.trim())) {
            return "channel mismatch (web bundle)";
        }
        // The native sync marker must agree with the channel as well.
        String native_ = capChannel == null ? "direct" : capChannel.trim();
        if (!channel.equals(native_)) {
            return "channel mismatch (cap sync)";
        }
        if (configuredKey == null || configuredKey.trim().isEmpty()) {
            return "no store key in this build";
        }
        return null;
    }

    /** The product IDs the caller asked to query, de-duplicated in order, empty ones dropped. */
    public static List<String> skus(PluginCall call) {
        List<String> skus = new ArrayList<>();
        JSArray requested = call.getArray("skus");
        if (requested == null) return skus;
        for (int i = 0; i < requested.length(); i++) {
            Object raw = requested.opt(i);
            // Non-string and empty entries are skipped; for example ["a", "", "a", 3, "b"] gives
            // ["a", "b"].
            if (raw instanceof String && !((String) raw).isEmpty() && !skus.contains((String) raw)) {
                skus.add((String) raw);
            }
        }
        return skus;
    }

    /**
     * Null fields become "" so the web side always receives strings.
     */
    public static JSObject skuItem(String sku, String price, String title, String description) {
        JSObject item = new JSObject();
        item.put("sku", sku == null ? "" : sku);
        item.put("price", price == null ? "" : price);
        item.put("title", title == null ? "" : title);
        item.put("description", description == null ? "" : description);
        return item;
    }

    public static JSObject owned(String sku, String purchaseToken, String payload) {
        JSObject out = new JSObject();
        out.put("sku", sku == null ? "" : sku);
        out.put("purchaseToken", purchaseToken == null ? "" : purchaseToken);
        out.put("payload", payload == null ? "" : payload);
        return out;
    }

    /**
     * Same fields as owned(), plus a "purchased" status.
     */
    public static JSObject purchased(String sku, String purchaseToken, String payload) {
        JSObject out = owned(sku, purchaseToken, payload);
        out.put("status", "purchased");
        return out;
    }

    /**
     * Carries only the status, with no sku or token.
     */
    public static JSObject cancelled() {
        JSObject out = new JSObject();
        out.put("status", "cancelled");
        return out;
    }

    public static JSObject items(JSArray items) {
        JSObject out = new JSObject();
        out.put("items", items);
        return out;
    }
}
