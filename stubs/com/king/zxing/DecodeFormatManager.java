// Stand-in for ZXingLite's com.king.zxing.DecodeFormatManager (not served): the default decode hints
// that QRCodeAnalyzer hands its readers.
package com.king.zxing;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;

import java.util.EnumMap;
import java.util.EnumSet;

public final class DecodeFormatManager {

    /** Every barcode format, text read as UTF-8. */
    public static final EnumMap<DecodeHintType, Object> DEFAULT_HINTS = new EnumMap<>(DecodeHintType.class);

    static {
        DEFAULT_HINTS.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.allOf(BarcodeFormat.class));
        DEFAULT_HINTS.put(DecodeHintType.CHARACTER_SET, "UTF-8");
    }

    private DecodeFormatManager() {
    }
}
