/*
 * Stand-in for com.google.android.gms.vision.barcode.Barcode (play-services-vision), which the
 * package registry here does not serve. One code that the BarcodeDetector read: its symbology
 * (format), the kind of its content (valueFormat) and its text.
 */
package com.google.android.gms.vision.barcode;

public class Barcode {

    /** Formats: all that the detector can read, or QR codes only. */
    public static final int ALL_FORMATS = 0;
    public static final int QR_CODE = 256;

    /** Kinds of content. */
    public static final int TEXT = 7;
    public static final int URL = 8;

    public int format;
    public int valueFormat;
    /** The text as encoded in the code. */
    public String rawValue;
    /** The text to show the user. */
    public String displayValue;

    public Barcode(int format, int valueFormat, String rawValue, String displayValue) {
        this.format = format;
        this.valueFormat = valueFormat;
        this.rawValue = rawValue;
        this.displayValue = displayValue;
    }
}
