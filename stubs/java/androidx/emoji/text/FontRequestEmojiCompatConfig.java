/*
 * Stand-in for androidx.emoji.text.FontRequestEmojiCompatConfig (androidx.emoji:emoji), which the
 * package registry here does not serve: the configuration that would fetch the emoji font from a
 * downloadable-font provider. No such provider is installed here, so loading fails and says so.
 */
package androidx.emoji.text;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.provider.FontRequest;

public class FontRequestEmojiCompatConfig extends EmojiCompat.Config {

    private final Context context;
    private final FontRequest request;

    public FontRequestEmojiCompatConfig(Context context, FontRequest request) {
        this.context = context.getApplicationContext();
        this.request = request;
    }

    @Override
    Throwable loadFont() {
        PackageManager pm = context.getPackageManager();
        if (pm.resolveContentProvider(request.getProviderAuthority(), 0) == null)
            return new IllegalStateException("no font provider " + request.getProviderAuthority());
        return new UnsupportedOperationException("emoji fonts are not loaded by this stand-in");
    }
}
