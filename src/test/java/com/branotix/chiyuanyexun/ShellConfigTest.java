/*
 * JUnit tests of ShellConfig parsing, built straight from JSON text rather than from the asset.
 * They pin two rules: credentials count only when both appId and appKey are non-blank after
 * trimming, and rewarded and interstitial lookups read separate maps, so a scene mapped for one
 * kind gives null for the other.
 */
package com.branotix.chiyuanyexun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class ShellConfigTest {
    private static ShellConfig config(String json) throws Exception {
        return new ShellConfig(new JSONObject(json));
    }

    @Test
    public void credentialsNeedBothAppIdAndAppKey() throws Exception {
        assertTrue(config("{\"appId\":\"a1\",\"appKey\":\"k1\"}").hasCredentials());
        assertFalse(config("{\"appId\":\"a1\",\"appKey\":\" \"}").hasCredentials());
        assertFalse(config("{\"appKey\":\"k1\"}").hasCredentials());
    }

    @Test
    public void scenesMapToTheirOwnKindOfPlacement() throws Exception {
        ShellConfig config = config("{\"rewardedPlacements\":{\"revive\":\"r1\"},"
                + "\"interstitialPlacements\":{\"level_end\":\"i1\"}}");
        assertEquals("r1", config.rewardedPlacementFor("revive"));
        assertNull(config.rewardedPlacementFor("level_end"));
        assertEquals("i1", config.interstitialPlacementFor("level_end"));
        assertNull(config.interstitialPlacementFor("revive"));
    }
}
