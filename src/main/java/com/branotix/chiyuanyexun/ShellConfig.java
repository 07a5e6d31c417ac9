/*
 * Holds the SDK credentials and two scene-to-placement maps, parsed once from a JSON asset. load
 * never throws: any read or parse error is logged and yields a config built from an empty object,
 * with empty credentials and empty maps, so hasCredentials is false and every placement lookup
 * gives null.
 */
package com.branotix.chiyuanyexun;

import android.content.Context;
import android.util.Log;

import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONObject;

// The app's native config, read from assets/shell_config.json.
final class ShellConfig {
    static final String ASSET = "shell_config.json";

    final String appId;
    final String appKey;
    final boolean verboseLogs;
    final Map<String, String> rewardedPlacements;
    final Map<String, String> interstitialPlacements;

    ShellConfig(JSONObject json) {
        this.appId = json.optString("appId", "").trim();
        this.appKey = json.optString("appKey", "").trim();
        this.verboseLogs = json.optBoolean("verboseLogs", false);
        this.rewardedPlacements = readPlacements(json.optJSONObject("rewardedPlacements"));
        this.interstitialPlacements = readPlacements(json.optJSONObject("interstitialPlacements"));
    }

    static ShellConfig load(Context context) {
        try (InputStream in = context.getAssets().open(ASSET)) {
            // The \A delimiter makes next() return the whole stream as one token; an empty file
            // makes next() throw, and the catch below turns that into the empty config.
            return new ShellConfig(new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()));
        } catch (Exception error) {
            Log.e("ShellConfig", "Cannot read " + ASSET, error);
            return new ShellConfig(new JSONObject());
        }
    }

    boolean hasCredentials() {
        return !isBlank(appId) && !isBlank(appKey);
    }

    String rewardedPlacementFor(String scene) {
        return rewardedPlacements.get(scene);
    }

    String interstitialPlacementFor(String scene) {
        return interstitialPlacements.get(scene);
    }

    static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    private static Map<String, String> readPlacements(JSONObject json) {
        Map<String, String> placements = new LinkedHashMap<String, String>();
        if (json == null) {
            return placements;
        }
        for (Iterator<String> scenes = json.keys(); scenes.hasNext(); ) {
            String scene = scenes.next();
            // Each value is stored trimmed; a non-string value becomes its text through optString,
            // and a scene with an empty value still gets an entry.
            placements.put(scene, json.optString(scene, "").trim());
        }
        return placements;
    }
}
