/*
 * Stand-in for androidx.emoji.widget.EmojiTextView (androidx.emoji:emoji), which the package
 * registry here does not serve. Without the emoji font (see EmojiCompat) it is a plain text view:
 * emoji are drawn with the system font.
 */
package androidx.emoji.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class EmojiTextView extends AppCompatTextView {

    public EmojiTextView(Context context) {
        super(context);
    }

    public EmojiTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
