/*
 * Stand-in for androidx.emoji.text.EmojiCompat (androidx.emoji:emoji), which the package registry
 * here does not serve. It keeps the calls the app makes: a configuration with its init callbacks.
 * No emoji font can be had here, so init reports the failure to each callback and text keeps the
 * system font.
 */
package androidx.emoji.text;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class EmojiCompat {

    private static volatile EmojiCompat instance;

    private final Config config;

    private EmojiCompat(Config config) {
        this.config = config;
    }

    public static EmojiCompat init(Config config) {
        instance = new EmojiCompat(config);
        config.load();
        return instance;
    }

    public static EmojiCompat get() {
        if (instance == null)
            throw new IllegalStateException("EmojiCompat is not initialized");
        return instance;
    }

    public abstract static class InitCallback {
        public void onInitialized() {
        }

        public void onFailed(Throwable throwable) {
        }
    }

    public abstract static class Config {
        private final List<InitCallback> callbacks = new ArrayList<>();
        boolean replaceAll;

        public Config setReplaceAll(boolean replaceAll) {
            this.replaceAll = replaceAll;
            return this;
        }

        public Config registerInitCallback(InitCallback callback) {
            callbacks.add(callback);
            return this;
        }

        /** Loads the emoji font; a failure goes to every callback on the main thread. */
        abstract Throwable loadFont();

        void load() {
            Throwable failure = loadFont();
            for (InitCallback callback : new ArrayList<>(callbacks))
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (failure == null)
                        callback.onInitialized();
                    else
                        callback.onFailed(failure);
                });
        }
    }
}
