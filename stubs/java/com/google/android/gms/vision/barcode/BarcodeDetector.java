/*
 * Stand-in for com.google.android.gms.vision.barcode.BarcodeDetector (play-services-vision),
 * which the package registry here does not serve. It reads the code in a frame's bitmap with
 * ZXing (com.google.zxing:core).
 */
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

public class BarcodeDetector extends Detector<Barcode> {

    private final MultiFormatReader reader = new MultiFormatReader();

    private BarcodeDetector(int formats) {
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        if (formats == Barcode.QR_CODE)
            hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        reader.setHints(hints);
    }

    /**
     * The code in the frame's bitmap, keyed by its text's hash so that the same code keeps its
     * id from frame to frame; empty when the frame has no bitmap or no code is found.
     */
    @Override
    public synchronized SparseArray<Barcode> detect(Frame frame) {
        SparseArray<Barcode> found = new SparseArray<>();
        Bitmap bitmap = frame == null ? null : frame.getBitmap();
        if (bitmap == null)
            return found;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        try {
            Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))));
            String text = result.getText();
            int format = result.getBarcodeFormat() == BarcodeFormat.QR_CODE ? Barcode.QR_CODE : Barcode.ALL_FORMATS;
            int valueFormat = text.startsWith("http://") || text.startsWith("https://") ? Barcode.URL : Barcode.TEXT;
            found.put(text.hashCode(), new Barcode(format, valueFormat, text, text));
        } catch (NotFoundException e) {
            // no code in this frame
        } finally {
            reader.reset();
        }
        return found;
    }

    public static class Builder {

        private int formats = Barcode.ALL_FORMATS;

        public Builder(Context context) {
        }

        /**
         * Barcode.QR_CODE reads QR codes only; Barcode.ALL_FORMATS (the default) every kind ZXing
         * knows.
         */
        public Builder setBarcodeFormats(int formats) {
            this.formats = formats;
            return this;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector(formats);
        }
    }
}
