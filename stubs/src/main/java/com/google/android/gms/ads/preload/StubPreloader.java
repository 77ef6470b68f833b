// Stand-in for Google Mobile Ads (play-services-ads, not served on Maven Central): only the members the project calls.
package com.google.android.gms.ads.preload;

import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.StubAdServer;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

/** One format's preloader: keeps each preload id's buffer filled and refills it after a poll. */
public final class StubPreloader<T> {
    private final Function<String, T> factory;
    private final Map<String, ArrayDeque<T>> buffers = new HashMap<>();
    private final Map<String, PreloadConfiguration> configs = new HashMap<>();
    private final Map<String, PreloadCallbackV2> callbacks = new HashMap<>();

    public StubPreloader(Function<String, T> factory) { this.factory = factory; }

    public synchronized boolean start(String preloadId, PreloadConfiguration config, PreloadCallbackV2 callback) {
        if (configs.containsKey(preloadId)) return false;
        configs.put(preloadId, config);
        callbacks.put(preloadId, callback);
        buffers.put(preloadId, new ArrayDeque<>());
        fill(preloadId);
        return true;
    }

    private void fill(String preloadId) {
        StubAdServer.post(() -> {
            PreloadCallbackV2 callback;
            synchronized (this) {
                PreloadConfiguration config = configs.get(preloadId);
                callback = callbacks.get(preloadId);
                if (config == null) return;
                LoadAdError error = StubAdServer.check(config.getAdUnitId());
                if (error != null) {
                    callback.onAdFailedToPreload(preloadId, error);
                    return;
                }
                ArrayDeque<T> buffer = buffers.get(preloadId);
                while (buffer.size() < Math.max(1, config.getBufferSize())) buffer.add(factory.apply(config.getAdUnitId()));
            }
            callback.onAdPreloaded(preloadId, StubAdServer.filled());
        });
    }

    public synchronized boolean isAdAvailable(String preloadId) {
        ArrayDeque<T> buffer = buffers.get(preloadId);
        return buffer != null && !buffer.isEmpty();
    }

    public T pollAd(String preloadId) {
        T ad;
        PreloadCallbackV2 callback;
        synchronized (this) {
            ArrayDeque<T> buffer = buffers.get(preloadId);
            ad = buffer == null ? null : buffer.poll();
            // While the buffer still holds ads this returns without a refill, so this stub refills
            // only once a poll empties it, where the SDK replenishes the buffer after each poll.
            if (ad == null || !buffer.isEmpty()) return ad;
            callback = callbacks.get(preloadId);
        }
        callback.onAdsExhausted(preloadId);
        fill(preloadId);
        return ad;
    }

    public synchronized boolean destroy(String preloadId) {
        callbacks.remove(preloadId);
        buffers.remove(preloadId);
        return configs.remove(preloadId) != null;
    }

    public synchronized void destroyAll() {
        configs.clear();
        callbacks.clear();
        buffers.clear();
    }
}
