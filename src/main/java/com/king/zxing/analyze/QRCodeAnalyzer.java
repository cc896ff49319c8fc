/*
 * Decodes a barcode from a rectangular crop of a camera frame's luminance bytes and returns the
 * ZXing Result, or null when nothing is found. The constructor's classId picks a QRCodeReader for
 * 0 or a MultiFormatReader otherwise, and analyze branches on the same value. Each branch builds a
 * PlanarYUVLuminanceSource and hands it to its decode helper. The helper tries a HybridBinarizer
 * and then a GlobalHistogramBinarizer. Every exception becomes a null result, and the reader is
 * reset after each frame.
 */
package com.king.zxing.analyze;

import android.util.Log;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.king.zxing.DecodeFormatManager;

import java.util.EnumMap;

public final class QRCodeAnalyzer {

    /**
     * @param classId 0 for a {@link QRCodeReader}, anything else for a {@link MultiFormatReader}.
     */
    public QRCodeAnalyzer(int classId) {
        this.classId = classId;
        // Holds the same map object as DecodeFormatManager.DEFAULT_HINTS, so changes to either are
        // seen here.
        this.mHints = DecodeFormatManager.DEFAULT_HINTS;
        this.mReader = classId == 0 ? new QRCodeReader() : new MultiFormatReader();
    }

    /**
     * The first dataWidth × dataHeight bytes of data are read as luminance. The crop must fit
     * inside that frame: a 640×480 frame accepts left 160, top 120, width 320, height 240, but
     * left 400 with width 320 passes column 640, so the source constructor throws and null is
     * returned.
     */
    public final Result analyze(byte[] data,
                                int dataWidth, int dataHeight,
                                int left, int top, int width, int height) {
        switch (classId) {
            case 0: {
                Result result = null;
                QRCodeReader reader = (QRCodeReader) this.mReader;
                // Returns null when mReader has been cleared through the public field.
                if (reader == null) {
                    return result;
                }
                try {
                    // Timing starts before the source is built, so the logged cost covers both
                    // binarizer attempts.
                    long startTime = System.currentTimeMillis();
                    // The trailing false keeps the crop unmirrored.
                    PlanarYUVLuminanceSource source =
                            new PlanarYUVLuminanceSource(data,
                                    dataWidth,
                                    dataHeight,
                                    left,
                                    top,
                                    width,
                                    height,
                                    false);

                    result = decodeInternal(source);

                    if (result != null) {
                        long timeCost = System.currentTimeMillis() - startTime;
                        String log = "Found barcode in " + timeCost + " ms";
                        Log.d("QRCodeAnalyzer", log);
                    }
                } catch (Exception e) {
                    // decoding failures yield no result
                } finally {
                    // Resetting after every frame, found or not, discards reader state before the
                    // next decode.
                    reader.reset();
                }
                return result;
            }
            default: {
                Result result = null;
                try {
                    // Hints are reapplied on each call because decodeWithState uses whatever hints
                    // were last set on the reader.
                    long startTime = System.currentTimeMillis();
                    ((MultiFormatReader) this.mReader).setHints(mHints);
                    PlanarYUVLuminanceSource source =
                            new PlanarYUVLuminanceSource(data,
                                    dataWidth,
                                    dataHeight,
                                    left,
                                    top,
                                    width,
                                    height,
                                    false);

                    result = decodeInternalMultiFormat(source);

                    if (result != null) {
                        long timeCost = System.currentTimeMillis() - startTime;
                        String log = "Found barcode in " + timeCost + " ms";
                        Log.d("QRCodeAnalyzer", log);
                    }
                } catch (Exception e) {
                    // decoding failures yield no result
                } finally {
                    ((MultiFormatReader) this.mReader).reset();
                }
                return result;
            }
        }
    }

    /**
     * Decodes with a hybrid binarizer, falling back to a global histogram binarizer.
     * @param source source data.
     */
    public Result decodeInternal(PlanarYUVLuminanceSource source) {
        Result result = null;
        try {
            // Any failure of the hybrid pass is swallowed, so the global histogram pass still gets
            // its try on the same source.
            result = ((QRCodeReader) mReader).decode(new BinaryBitmap(new HybridBinarizer(source)), mHints);
        } catch (Exception e) {
        }
        if (result == null) {
            try {
                result = ((QRCodeReader) mReader).decode(new BinaryBitmap(new GlobalHistogramBinarizer(source)), mHints);
            } catch (Exception e) {
            }
        }
        // Null when neither pass finds a code; this method does not reset the reader, which
        // analyze does in its finally block.
        return result;
    }

    /**
     * Decodes with a hybrid binarizer, falling back to a global histogram binarizer,
     * using the hints already set on the reader.
     * @param source source data.
     */
    public Result decodeInternalMultiFormat(PlanarYUVLuminanceSource source) {
        Result result = null;
        try {
            // Unlike decodeInternal, no hints are passed here, so the caller must have set them on
            // the reader first, as analyze does.
            result = ((MultiFormatReader) mReader).decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (Exception e) {
        }
        if (result == null) {
            try {
                result = ((MultiFormatReader) mReader).decodeWithState(new BinaryBitmap(new GlobalHistogramBinarizer(source)));
            } catch (Exception e) {
            }
        }
        return result;
    }

    /**
     * Must stay the type chosen from classId, since every path casts it to that type.
     */
    public Reader mReader;

    public final int classId;

    public final EnumMap<DecodeHintType, Object> mHints;

}
