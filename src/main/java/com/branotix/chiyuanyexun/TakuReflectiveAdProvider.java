/*
 * Wraps the Taku ad SDK behind AdProvider, reaching every SDK class and method through reflection
 * so the app still runs, and reports failure, when the SDK is absent. init starts the SDK on the
 * main looper and then preloads every configured placement. The show methods first make sure init
 * has run, map a scene to a placement id through ShellConfig, and hand off to a slot kept for that
 * placement. Each slot wraps one SDK ad object, receives its listener callbacks through a dynamic
 * proxy, and answers its single pending callback at most once, with either a payload or a failure
 * built by AdCoordinator. Load and play failure callbacks schedule a fresh preload pass after a
 * fixed delay.
 */
package com.branotix.chiyuanyexun;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Proxy;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import org.json.JSONObject;

/**
 * Slot maps are cached for the provider's lifetime and keyed by placement id, and the work that
 * touches them is posted to the main looper.
 */
final class TakuReflectiveAdProvider implements AdProvider {
    /**
     * Delay before schedulePreload re-runs preloadKnownPlacements, so a load failure triggers a
     * new pass 1600 ms later; slots that are already loading or ready are skipped in that pass.
     */
    private static final long RETRY_DELAY_MS = 1600L;

    private final ShellConfig config;
    private final Handler mainHandler;
    /**
     * Insertion-ordered, with one slot per distinct placement id, so two scenes mapped to the same
     * id share one ad object and one pending show.
     */
    private final Map<String, RewardedSlot> rewardedSlots;
    private final Map<String, InterstitialSlot> interstitialSlots;

    /**
     * Set only on the main looper after ATSDK.init returns without throwing, and never reset, so a
     * later init reports success at once.
     */
    private boolean initialized;

    TakuReflectiveAdProvider(ShellConfig config) {
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.rewardedSlots = new LinkedHashMap<String, RewardedSlot>();
        this.interstitialSlots = new LinkedHashMap<String, InterstitialSlot>();
        this.config = config;
    }

    /**
     * Probes the three SDK classes the rest of the code loads by name; any failure, linkage errors
     * included, is caught as Throwable and yields false.
     */
    static boolean isAvailable() {
        try {
            Class.forName("com.anythink.core.api.ATSDK");
            Class.forName("com.anythink.rewardvideo.api.ATRewardVideoAd");
            Class.forName("com.anythink.interstitial.api.ATInterstitial");
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    @Override
    public String getName() {
        return "taku";
    }

    @Override
    public void init(final Activity activity, final ResultCallback callback) {
        // The body runs on the main looper and posts run in order, so a second init queued behind
        // a successful one sees initialized as true and answers success without calling the SDK
        // again.
        mainHandler.post(() -> {
            if (initialized) {
                callback.onResult(AdCoordinator.baseResult(true, getName(), "", ""));
                return;
            }

            if (!config.hasCredentials()) {
                callback.onResult(AdCoordinator.failure(
                        getName(),
                        "",
                        "",
                        "Missing appId/appKey in native config"
                ));
                return;
            }

            try {
                Class<?> sdkClass = Class.forName("com.anythink.core.api.ATSDK");
                // setNetworkLogDebug and start go through invokeIfPresent, so an SDK lacking
                // either one still initializes; only init itself is required, and its failure
                // lands in the catch below.
                invokeIfPresent(sdkClass, null, "setNetworkLogDebug", new Class[]{boolean.class}, config.verboseLogs);
                sdkClass.getMethod("init", Context.class, String.class, String.class)
                        .invoke(null, activity.getApplicationContext(), config.appId, config.appKey);
                invokeIfPresent(sdkClass, null, "start", new Class[0]);

                // The flag is set before preloading and before the callback, so a show request
                // re-entered from the callback takes the initialized path instead of looping back
                // into init.
                initialized = true;
                preloadKnownPlacements(activity);
                callback.onResult(AdCoordinator.baseResult(true, getName(), "", ""));
            } catch (Throwable error) {
                callback.onResult(AdCoordinator.failure(
                        getName(),
                        "",
                        "",
                        "Taku init failed: " + extractMessage(error)
                ));
            }
        });
    }

    @Override
    public void showRewardedVideo(final Activity activity, final String scene, final JSONObject extras, final ResultCallback callback) {
        // initialized is read on the caller's thread; when it is false the request waits for init,
        // and a null or not-ok init result is passed to the caller unchanged instead of attempting
        // a show.
        if (!initialized) {
            init(activity, result -> {
                if (result == null || !result.optBoolean("ok", false)) {
                    callback.onResult(result);
                    return;
                }
                showRewardedVideo(activity, scene, extras, callback);
            });
            return;
        }

        // A placement that isBlank rejects is answered synchronously on the caller's thread, while
        // every real show is posted to the main looper.
        final String placementId = config.rewardedPlacementFor(scene);
        if (ShellConfig.isBlank(placementId)) {
            callback.onResult(AdCoordinator.failure(
                    getName(),
                    scene,
                    "",
                    "No rewarded placement mapped for scene: " + scene
            ));
            return;
        }

        mainHandler.post(() -> {
            try {
                // Slots are created lazily on first use; a constructor failure, such as a missing
                // SDK class, is caught below and reported with the placement id.
                RewardedSlot slot = rewardedSlots.get(placementId);
                if (slot == null) {
                    slot = new RewardedSlot(activity, placementId);
                    rewardedSlots.put(placementId, slot);
                }
                slot.show(activity, scene, extras, callback);
            } catch (Throwable error) {
                callback.onResult(AdCoordinator.failure(
                        getName(),
                        scene,
                        placementId,
                        "Rewarded error: " + extractMessage(error)
                ));
            }
        });
    }

    @Override
    public void showInterstitial(final Activity activity, final String scene, final JSONObject extras, final ResultCallback callback) {
        // Same deferral as the rewarded path: the show is retried once init answers ok, and
        // otherwise the init result is returned as it is.
        if (!initialized) {
            init(activity, result -> {
                if (result == null || !result.optBoolean("ok", false)) {
                    callback.onResult(result);
                    return;
                }
                showInterstitial(activity, scene, extras, callback);
            });
            return;
        }

        final String placementId = config.interstitialPlacementFor(scene);
        if (ShellConfig.isBlank(placementId)) {
            callback.onResult(AdCoordinator.failure(
                    getName(),
                    scene,
                    "",
                    "No interstitial placement mapped for scene: " + scene
            ));
            return;
        }

        mainHandler.post(() -> {
            try {
                InterstitialSlot slot = interstitialSlots.get(placementId);
                if (slot == null) {
                    slot = new InterstitialSlot(activity, placementId);
                    interstitialSlots.put(placementId, slot);
                }
                slot.show(activity, scene, extras, callback);
            } catch (Throwable error) {
                callback.onResult(AdCoordinator.failure(
                        getName(),
                        scene,
                        placementId,
                        "Interstitial error: " + extractMessage(error)
                ));
            }
        });
    }

    /**
     * Walks rewarded ids, then interstitial ids, each deduplicated through a LinkedHashSet, so two
     * scenes mapped to id p1 give one slot and one preload. Blank ids are skipped, and each
     * placement's failure is swallowed so it cannot stop the rest.
     */
    private void preloadKnownPlacements(Activity activity) {
        for (String placementId : new LinkedHashSet<String>(config.rewardedPlacements.values())) {
            if (ShellConfig.isBlank(placementId)) {
                continue;
            }
            try {
                RewardedSlot slot = rewardedSlots.get(placementId);
                if (slot == null) {
                    slot = new RewardedSlot(activity, placementId);
                    rewardedSlots.put(placementId, slot);
                }
                slot.preload(activity);
            } catch (Throwable ignored) {
            }
        }

        for (String placementId : new LinkedHashSet<String>(config.interstitialPlacements.values())) {
            if (ShellConfig.isBlank(placementId)) {
                continue;
            }
            try {
                InterstitialSlot slot = interstitialSlots.get(placementId);
                if (slot == null) {
                    slot = new InterstitialSlot(activity, placementId);
                    interstitialSlots.put(placementId, slot);
                }
                slot.preload(activity);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Retries every known placement, not only the one that failed, after RETRY_DELAY_MS on the
     * main looper; the guard in preload keeps ready or loading slots from loading twice.
     */
    private void schedulePreload(Activity activity) {
        mainHandler.postDelayed(() -> preloadKnownPlacements(activity), RETRY_DELAY_MS);
    }

    /**
     * Holds one rewarded ad object and the state of at most one in-flight show. A non-null
     * pendingCallback marks a show in progress, showWhenReady means the caller is waiting for a
     * load to finish, and rewardGranted records whether onReward arrived before close.
     */
    private final class RewardedSlot {
        /**
         * The activity from the slot's first use; listener callbacks later show and preload with
         * it, not with the activity of the current request.
         */
        private final Activity ownerActivity;
        private final String placementId;
        private final Object ad;

        private boolean loading;
        private boolean showWhenReady;
        private boolean rewardGranted;
        private ResultCallback pendingCallback;
        private String pendingScene = "";

        RewardedSlot(Activity activity, String placementId) throws Exception {
            this.ownerActivity = activity;
            this.placementId = placementId;

            Class<?> rewardClass = Class.forName("com.anythink.rewardvideo.api.ATRewardVideoAd");
            this.ad = rewardClass
                    .getConstructor(Context.class, String.class)
                    .newInstance(activity, placementId);

            // Forward every SDK listener callback by method name.
            Class<?> listenerClass = Class.forName("com.anythink.rewardvideo.api.ATRewardVideoListener");
            Object listener = Proxy.newProxyInstance(
                    listenerClass.getClassLoader(),
                    new Class[]{listenerClass},
                    (proxy, method, args) -> {
                        handleRewardedCallback(method.getName(), args);
                        return null;
                    }
            );
            rewardClass.getMethod("setAdListener", listenerClass).invoke(ad, listener);
        }

        /**
         * A background load that answers no one; it does nothing while a load is running or while
         * the ad reports ready.
         */
        void preload(Activity activity) {
            if (loading || TakuReflectiveAdProvider.isReady(ad)) {
                return;
            }
            tryLoad(activity);
        }

        void show(Activity activity, String scene, JSONObject extras, ResultCallback callback) {
            // A second show on the same placement is rejected immediately and leaves the pending
            // show untouched.
            if (pendingCallback != null) {
                callback.onResult(AdCoordinator.failure(getName(), scene, placementId, "Rewarded ad is already in progress"));
                return;
            }

            pendingCallback = callback;
            pendingScene = scene == null ? "" : scene;
            rewardGranted = false;
            showWhenReady = false;

            try {
                // The entry scenario is recorded before the readiness check; a ready ad shows now,
                // and otherwise showWhenReady makes the loaded callback show it.
                TakuReflectiveAdProvider.tryEntryScenario(ad.getClass(), placementId, pendingScene);
                if (isReady(ad)) {
                    showAd(ad, activity, pendingScene);
                } else {
                    showWhenReady = true;
                    tryLoad(activity);
                }
            } catch (Throwable error) {
                fail("Rewarded show failed: " + TakuReflectiveAdProvider.extractMessage(error));
            }
        }

        /**
         * Maps listener method names to state changes; any name not listed is ignored.
         */
        private void handleRewardedCallback(String methodName, Object[] args) {
            switch (methodName) {
                case "onRewardedVideoAdLoaded":
                    loading = false;
                    // A load that finishes with no waiting caller only leaves the ad ready for the
                    // next show.
                    if (showWhenReady && pendingCallback != null) {
                        showWhenReady = false;
                        try {
                            showAd(ad, ownerActivity, pendingScene);
                        } catch (Throwable error) {
                            fail("Rewarded play failed: " + TakuReflectiveAdProvider.extractMessage(error));
                        }
                    }
                    break;
                case "onRewardedVideoAdFailed":
                    loading = false;
                    // Only a waiting caller receives the load error; a failed background preload
                    // is silent but still schedules a retry pass.
                    if (showWhenReady) {
                        fail("Rewarded load failed: " + TakuReflectiveAdProvider.extractMessage(TakuReflectiveAdProvider.firstArg(args)));
                    }
                    schedulePreload(ownerActivity);
                    break;
                case "onRewardedVideoAdPlayStart":
                    // Preloading as soon as playback starts lets the next show find a ready ad;
                    // the loading and isReady guard prevents duplicate loads.
                    preload(ownerActivity);
                    break;
                case "onReward":
                    rewardGranted = true;
                    break;
                case "onRewardedVideoAdPlayFailed":
                    fail("Rewarded play failed: " + TakuReflectiveAdProvider.extractMessage(TakuReflectiveAdProvider.firstArg(args)));
                    schedulePreload(ownerActivity);
                    break;
                case "onRewardedVideoAdClosed":
                    complete();
                    break;
                default:
                    break;
            }
        }

        /**
         * baseResult receives rewardGranted as its success flag. A close after onReward gives
         * completed true and shown true, while a close without it gives completed false, shown
         * true and canceled true.
         */
        private void complete() {
            if (pendingCallback == null) {
                return;
            }

            JSONObject payload = AdCoordinator.baseResult(rewardGranted, getName(), pendingScene, placementId);
            try {
                payload.put("completed", rewardGranted);
                payload.put("shown", true);
                if (!rewardGranted) {
                    payload.put("canceled", true);
                }
            } catch (Exception ignored) {
            }

            // The callback is copied and the state cleared before it is invoked, so a callback
            // that starts another show on this slot right away is accepted instead of being
            // rejected as already in progress.
            ResultCallback callback = pendingCallback;
            clearState();
            callback.onResult(payload);
        }

        /**
         * Does nothing without a pending caller, so a failure that arrives after complete, or
         * during a background load, reports nothing a second time.
         */
        private void fail(String message) {
            if (pendingCallback == null) {
                return;
            }

            ResultCallback callback = pendingCallback;
            String scene = pendingScene;
            clearState();
            callback.onResult(AdCoordinator.failure(getName(), scene, placementId, message));
        }

        private void clearState() {
            pendingCallback = null;
            pendingScene = "";
            rewardGranted = false;
            showWhenReady = false;
        }

        /**
         * loading is set before the call so that preload skips re-entry; a synchronous throw
         * resets it and fails only a waiting caller.
         */
        private void tryLoad(Activity activity) {
            try {
                loading = true;
                loadAd(ad, activity);
            } catch (Throwable error) {
                loading = false;
                if (showWhenReady) {
                    fail("Rewarded load failed: " + TakuReflectiveAdProvider.extractMessage(error));
                }
            }
        }
    }

    /**
     * Mirrors RewardedSlot for interstitial ads, but instead of a reward flag it tracks shown,
     * which is set on onInterstitialAdShow and becomes the success flag of the close result.
     */
    private final class InterstitialSlot {
        private final Activity ownerActivity;
        private final String placementId;
        private final Object ad;

        private boolean loading;
        private boolean showWhenReady;
        private boolean shown;
        private ResultCallback pendingCallback;
        private String pendingScene = "";

        InterstitialSlot(Activity activity, String placementId) throws Exception {
            this.ownerActivity = activity;
            this.placementId = placementId;

            Class<?> interstitialClass = Class.forName("com.anythink.interstitial.api.ATInterstitial");
            this.ad = interstitialClass
                    .getConstructor(Context.class, String.class)
                    .newInstance(activity, placementId);

            // Forward every SDK listener callback by method name.
            Class<?> listenerClass = Class.forName("com.anythink.interstitial.api.ATInterstitialListener");
            Object listener = Proxy.newProxyInstance(
                    listenerClass.getClassLoader(),
                    new Class[]{listenerClass},
                    (proxy, method, args) -> {
                        handleInterstitialCallback(method.getName(), args);
                        return null;
                    }
            );
            interstitialClass.getMethod("setAdListener", listenerClass).invoke(ad, listener);
        }

        void preload(Activity activity) {
            if (loading || TakuReflectiveAdProvider.isReady(ad)) {
                return;
            }
            tryLoad(activity);
        }

        void show(Activity activity, String scene, JSONObject extras, ResultCallback callback) {
            if (pendingCallback != null) {
                callback.onResult(AdCoordinator.failure(getName(), scene, placementId, "Interstitial ad is already in progress"));
                return;
            }

            pendingCallback = callback;
            pendingScene = scene == null ? "" : scene;
            shown = false;
            showWhenReady = false;

            try {
                TakuReflectiveAdProvider.tryEntryScenario(ad.getClass(), placementId, pendingScene);
                if (isReady(ad)) {
                    showAd(ad, activity, pendingScene);
                } else {
                    showWhenReady = true;
                    tryLoad(activity);
                }
            } catch (Throwable error) {
                fail("Interstitial show failed: " + TakuReflectiveAdProvider.extractMessage(error));
            }
        }

        private void handleInterstitialCallback(String methodName, Object[] args) {
            switch (methodName) {
                case "onInterstitialAdLoaded":
                    loading = false;
                    if (showWhenReady && pendingCallback != null) {
                        showWhenReady = false;
                        try {
                            showAd(ad, ownerActivity, pendingScene);
                        } catch (Throwable error) {
                            fail("Interstitial play failed: " + TakuReflectiveAdProvider.extractMessage(error));
                        }
                    }
                    break;
                case "onInterstitialAdLoadFail":
                    loading = false;
                    if (showWhenReady) {
                        fail("Interstitial load failed: " + TakuReflectiveAdProvider.extractMessage(TakuReflectiveAdProvider.firstArg(args)));
                    }
                    schedulePreload(ownerActivity);
                    break;
                // A video error during display fails the pending show and schedules a full retry
                // pass, as a load failure does.
                case "onInterstitialAdVideoError":
                    fail("Interstitial play failed: " + TakuReflectiveAdProvider.extractMessage(TakuReflectiveAdProvider.firstArg(args)));
                    schedulePreload(ownerActivity);
                    break;
                case "onInterstitialAdShow":
                    shown = true;
                    preload(ownerActivity);
                    break;
                case "onInterstitialAdClose":
                    complete();
                    break;
                default:
                    break;
            }
        }

        /**
         * A close after onInterstitialAdShow gives a success flag, shown and completed all true; a
         * close without it gives all three false.
         */
        private void complete() {
            if (pendingCallback == null) {
                return;
            }

            JSONObject payload = AdCoordinator.baseResult(shown, getName(), pendingScene, placementId);
            try {
                payload.put("shown", shown);
                payload.put("completed", shown);
            } catch (Exception ignored) {
            }

            // Clearing before the call lets the callback start a new interstitial on this slot
            // without it being rejected.
            ResultCallback callback = pendingCallback;
            clearState();
            callback.onResult(payload);
        }

        private void fail(String message) {
            if (pendingCallback == null) {
                return;
            }

            ResultCallback callback = pendingCallback;
            String scene = pendingScene;
            clearState();
            callback.onResult(AdCoordinator.failure(getName(), scene, placementId, message));
        }

        private void clearState() {
            pendingCallback = null;
            pendingScene = "";
            shown = false;
            showWhenReady = false;
        }

        /**
         * Same flow as the rewarded tryLoad: a synchronous throw resets loading and fails only a
         * caller waiting through showWhenReady.
         */
        private void tryLoad(Activity activity) {
            try {
                loading = true;
                loadAd(ad, activity);
            } catch (Throwable error) {
                loading = false;
                if (showWhenReady) {
                    fail("Interstitial load failed: " + TakuReflectiveAdProvider.extractMessage(error));
                }
            }
        }
    }

    /**
     * Prefers a no-argument load and falls back to load(Context) with the activity only when that
     * method does not exist; an exception thrown inside either load still propagates to tryLoad.
     */
    private static void loadAd(Object ad, Activity activity) throws Exception {
        try {
            ad.getClass().getMethod("load").invoke(ad);
        } catch (NoSuchMethodException ignored) {
            ad.getClass().getMethod("load", Context.class).invoke(ad, activity);
        }
    }

    /**
     * Any reflection failure or non-Boolean result counts as not ready, which sends show down the
     * load-then-show path.
     */
    private static boolean isReady(Object ad) {
        try {
            Object result = ad.getClass().getMethod("isAdReady").invoke(ad);
            return result instanceof Boolean && (Boolean) result;
        } catch (Throwable ignored) {
            return false;
        }
    }

    // Prefers the scenario-aware overload, falls back to show(Activity).
    private static void showAd(Object ad, Activity activity, String scene) throws Exception {
        try {
            ad.getClass().getMethod("show", Activity.class, String.class).invoke(ad, activity, scene);
            return;
        } catch (NoSuchMethodException ignored) {
        }
        ad.getClass().getMethod("show", Activity.class).invoke(ad, activity);
    }

    /**
     * A static SDK hook called with a null receiver. It is skipped for a blank scene, and every
     * failure is swallowed so a missing method never blocks the show.
     */
    private static void tryEntryScenario(Class<?> adClass, String placementId, String scene) {
        if (ShellConfig.isBlank(scene)) {
            return;
        }

        try {
            adClass.getMethod("entryAdScenario", String.class, String.class).invoke(null, placementId, scene);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Any failure, from lookup or from the call itself, is swallowed, so optional SDK methods may
     * be absent.
     */
    private static void invokeIfPresent(Class<?> clazz, Object target, String name, Class<?>[] parameterTypes, Object... args) {
        try {
            clazz.getMethod(name, parameterTypes).invoke(target, args);
        } catch (Throwable ignored) {
        }
    }

    /**
     * SDK failure callbacks pass their error object first; a null or empty argument array gives
     * null, which extractMessage turns into Unknown error.
     */
    private static Object firstArg(Object[] args) {
        return args != null && args.length > 0 ? args[0] : null;
    }

    /**
     * Turns a Throwable or an SDK error object into text. For example, a Throwable with a blank
     * message yields its simple class name, such as IllegalStateException. Other objects first try
     * getFullErrorInfo and otherwise fall back to String.valueOf.
     */
    private static String extractMessage(Object error) {
        if (error == null) {
            return "Unknown error";
        }

        if (error instanceof Throwable) {
            Throwable throwable = (Throwable) error;
            if (!ShellConfig.isBlank(throwable.getMessage())) {
                return throwable.getMessage();
            }
            return throwable.getClass().getSimpleName();
        }

        try {
            Object message = error.getClass().getMethod("getFullErrorInfo").invoke(error);
            if (message != null) {
                return String.valueOf(message);
            }
        } catch (Throwable ignored) {
        }

        return String.valueOf(error);
    }
}
