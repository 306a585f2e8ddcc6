package smile.android.api.util.images.animatedgif;

import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.ImageDecoder;
import android.graphics.drawable.Drawable;

import java.io.File;

import smile.android.api.mainclasses.ClientSingleton;

/**
 * A GIF file as a drawable (an emoji in a text span). On Android 9 and later the system's decoder
 * gives the animated drawable, which this shows as its only frame and starts; before that the
 * first picture is shown still.
 */
public class AnimatedGifDrawable extends AnimationDrawable {

    public AnimatedGifDrawable(String fileName) {
        Drawable frame = null;
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P)
                frame = ImageDecoder.decodeDrawable(ImageDecoder.createSource(new File(fileName)));
        } catch (Exception e) {
            ClientSingleton.toLog("AnimatedGifDrawable", fileName + " : " + e);
        }
        if (frame == null)
            frame = new BitmapDrawable(ClientSingleton.getClassSingleton().getResources(), BitmapFactory.decodeFile(fileName));
        addFrame(frame, Integer.MAX_VALUE);
        setOneShot(true);
        setBounds(0, 0, frame.getIntrinsicWidth(), frame.getIntrinsicHeight());
        if (frame instanceof android.graphics.drawable.Animatable)
            ((android.graphics.drawable.Animatable) frame).start();
    }
}
