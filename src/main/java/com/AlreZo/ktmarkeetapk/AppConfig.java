/*
 * Holds server-driven settings: the allowed shop hosts, oauth rules, security policies, overlay
 * rules, the update requirement, a message and per-channel sounds. The constructor turns any
 * JSONObject, including an empty one, into a complete read-only config with defaults and
 * size-limited lists. get returns one shared instance, loaded lazily from SharedPreferences or
 * built from defaults. refresh fetches through AppApi, stores the raw JSON and swaps the shared
 * instance, and keeps the previous one if anything fails.
 */
package com.AlreZo.ktmarkeetapk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * config ของแอปจากเซิร์ฟเวอร์ cache ไว้ใน SharedPreferences
 */
public final class AppConfig {

    /**
     * The three policy levels; policy() maps any other text to BLOCK.
     */
    public static final String BLOCK = "block";
    public static final String WARN = "warn";
    public static final String OFF = "off";

    public final Set<String> hosts;
    public final List<String> oauth;
    public final String devMode;
    public final String root;
    public final String hooks;
    public final String overlay;
    public final boolean hideOverlays;
    public final List<OverlayRule> overlayRules;
    public final long minVersionCode;
    public final String updateUrl;
    public final String message;
    public final Map<String, Sound> sounds;
    public final long revision;

    /**
     * Every field reads with a default, so the empty object used by parseOrDefault yields a usable
     * config: block for devMode, root and hooks, warn for overlay, hideOverlays true, and no
     * rules, sounds or update URL.
     */
    private AppConfig(JSONObject json) {
        revision = json.optLong("revision", 0);
        hosts = LinkRouter.hosts(strings(json.optJSONArray("hosts")));
        oauth = Collections.unmodifiableList(
                LinkRouter.oauthRules(strings(json.optJSONArray("oauth"))));
        // A missing security object is treated as empty, so every policy takes its default.
        JSONObject security = json.optJSONObject("security");
        if (security == null) {
            security = new JSONObject();
        }
        devMode = policy(security.optString("devMode", BLOCK));
        root = policy(security.optString("root", BLOCK));
        hooks = policy(security.optString("hooks", BLOCK));
        overlay = policy(security.optString("overlay", WARN));
        hideOverlays = security.optBoolean("hideOverlays", true);
        List<OverlayRule> overlayRules = new ArrayList<>();
        JSONArray rawRules = json.optJSONArray("overlayRules");
        if (rawRules != null) {
            // Only the first 500 entries are looked at, and non-object entries are skipped.
            for (int index = 0; index < rawRules.length() && index < 500; index++) {
                JSONObject item = rawRules.optJSONObject(index);
                if (item == null) {
                    continue;
                }
                String pkg = item.optString("package", "").trim();
                // Accepts letters, digits, underscore and dot with an optional trailing *, up to
                // 200 characters; e.g. "com.foo*" passes, while "com foo" or "*" is skipped.
                if (!pkg.matches("[A-Za-z0-9_.]+\\*?") || pkg.length() > 200) {
                    continue;
                }
                // Any action other than "exit" (in any letter case) becomes "warn".
                String action = "exit".equalsIgnoreCase(item.optString("action"))
                        ? "exit" : "warn";
                overlayRules.add(new OverlayRule(pkg, item.optString("label", "").trim(), action));
            }
        }
        this.overlayRules = Collections.unmodifiableList(overlayRules);
        minVersionCode = json.optLong("minVersionCode", 0);
        String url = json.optString("updateUrl", "").trim();
        updateUrl = url.startsWith("https://") ? url : "";
        message = json.optString("message", "").trim();
        Map<String, Sound> sounds = new HashMap<>();
        JSONObject soundMap = json.optJSONObject("sounds");
        if (soundMap != null) {
            // Only these four channels are read; a sound that fails SoundRules.isValid leaves its
            // channel with no entry in the map.
            for (String channel : new String[]{"chat", "orders", "mail", "general"}) {
                JSONObject item = soundMap.optJSONObject(channel);
                if (item == null) {
                    continue;
                }
                String id = item.optString("id", "").trim();
                String type = item.optString("type", "").trim();
                String soundUrl = item.optString("url", "").trim();
                long bytes = item.optLong("bytes", 0);
                if (SoundRules.isValid(id, type, soundUrl, bytes)) {
                    sounds.put(channel, new Sound(id, soundUrl, type, bytes));
                }
            }
        }
        this.sounds = Collections.unmodifiableMap(sounds);
    }

    /**
     * E.g. " WARN " becomes "warn", while "strict", "" or null becomes "block", so an unknown
     * value falls to the strictest level.
     */
    private static String policy(String value) {
        String cleaned = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        return OFF.equals(cleaned) || WARN.equals(cleaned) || BLOCK.equals(cleaned)
                ? cleaned : BLOCK;
    }

    /**
     * Takes at most the first 200 entries, trims each, and skips null or blank ones; a null array
     * gives an empty list.
     */
    private static List<String> strings(JSONArray array) {
        List<String> values = new ArrayList<>();
        if (array == null) {
            return values;
        }
        for (int index = 0; index < array.length() && index < 200; index++) {
            String value = array.optString(index, null);
            if (value != null && !value.trim().isEmpty()) {
                values.add(value.trim());
            }
        }
        return values;
    }

    private static final String PREFS = "kt_config";
    private static final String KEY = "json";
    /**
     * volatile so the unlocked read in get sees a fully built config written by get or refresh on
     * another thread.
     */
    private static volatile AppConfig current;

    /** อ่านจาก cache ถ้าไม่มีหรืออ่านไม่ได้ใช้ค่า default */
    public static AppConfig get(Context context) {
        // The fast path skips the lock; the re-check inside the lock makes only the first caller
        // read and parse the stored JSON.
        AppConfig config = current;
        if (config != null) {
            return config;
        }
        synchronized (AppConfig.class) {
            if (current == null) {
                String json = prefs(context).getString(KEY, null);
                current = parseOrDefault(json);
            }
            return current;
        }
    }

    /** โหลด config ใหม่จากเซิร์ฟเวอร์ ถ้าล้มเหลวใช้ค่าเดิม */
    public static AppConfig refresh(Context context) {
        try {
            JSONObject json = new AppApi(context).getConfig();
            AppConfig config = new AppConfig(json);
            // Stored only after the constructor succeeds, and as the raw server JSON, so the next
            // start parses it again under the same rules; apply writes in the background.
            prefs(context).edit().putString(KEY, json.toString()).apply();
            current = config;
            return config;
        } catch (Exception ignored) {
            return get(context);
        }
    }

    /**
     * Null or unparseable text gives the defaults from an empty object rather than an error.
     */
    static AppConfig parseOrDefault(String json) {
        if (json != null) {
            try {
                return new AppConfig(new JSONObject(json));
            } catch (JSONException ignored) {
            }
        }
        return new AppConfig(new JSONObject());
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static final class Sound {
        public final String id;
        public final String url;
        public final String type;
        public final long bytes;

        Sound(String id, String url, String type, long bytes) {
            this.id = id;
            this.url = url;
            this.type = type;
            this.bytes = bytes;
        }

        /**
         * E.g. id "ding" and type "mp3" give "ding.mp3".
         */
        public String fileName() {
            return id + "." + type;
        }
    }

    /** ชื่อ package ตรงตัว หรือ prefix เมื่อลงท้ายด้วย * */
    public static final class OverlayRule {
        public final String pkg;
        public final String label;
        public final String action; // exit | warn

        OverlayRule(String pkg, String label, String action) {
            this.pkg = pkg;
            this.label = label;
            this.action = action;
        }

        /**
         * Null never matches; "com.foo*" matches "com.foo" and "com.foobar", while a rule without
         * * needs an exact match.
         */
        public boolean matches(String foregroundPackage) {
            if (foregroundPackage == null) {
                return false;
            }
            if (pkg.endsWith("*")) {
                return foregroundPackage.startsWith(pkg.substring(0, pkg.length() - 1));
            }
            return foregroundPackage.equals(pkg);
        }
    }
}
