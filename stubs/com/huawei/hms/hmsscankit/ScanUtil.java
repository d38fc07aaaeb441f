// Stand-in for Huawei Scan Kit (not served by any registry): makes codes with ZXing's writers,
// decodes pictures with its readers, and opens the stand-in's scanning screen.
package com.huawei.hms.hmsscankit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.huawei.hms.ml.scan.HmsScan;
import com.huawei.hms.ml.scan.HmsScanAnalyzer;
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions;
import com.huawei.hms.mlsdk.common.MLFrame;

import java.util.Arrays;
import java.util.Collections;

public class ScanUtil {

    /** A black on white code of one HmsScan type; options (colours, margin) are not read. */
    public static Bitmap buildBitmap(String content, int type, int width, int height, Object options) throws WriterException {
        BarcodeFormat format = HmsScan.format(type);
        if (format == null) {
            throw new WriterException("unknown code type " + type);
        }
        // The Data Matrix and Aztec writers leave no quiet zone: those codes get a white border.
        boolean bare = format == BarcodeFormat.DATA_MATRIX || format == BarcodeFormat.AZTEC;
        BitMatrix matrix;
        try {
            matrix = new MultiFormatWriter().encode(content, format, bare ? width * 4 / 5 : width,
                    bare ? height * 4 / 5 : height, Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
        } catch (com.google.zxing.WriterException | IllegalArgumentException e) {
            throw new WriterException(e.getMessage());
        }
        int w = Math.max(width, matrix.getWidth());
        int h = Math.max(height, matrix.getHeight());
        int[] pixels = new int[w * h];
        Arrays.fill(pixels, 0xFFFFFFFF);
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                if (matrix.get(x, y)) {
                    pixels[(y + (h - matrix.getHeight()) / 2) * w + x + (w - matrix.getWidth()) / 2] = 0xFF000000;
                }
            }
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }

    /** The first code in the picture, of the options' types; empty when there is none. */
    public static HmsScan[] decodeWithBitmap(Context context, Bitmap bitmap, HmsScanAnalyzerOptions options) {
        if (bitmap == null) {
            return new HmsScan[0];
        }
        return HmsScanAnalyzer.decode(MLFrame.fromBitmap(bitmap), options == null ? HmsScan.ALL_SCAN_TYPE : options.types, false);
    }

    public static void startScan(Activity activity, int requestCode, HmsScanAnalyzerOptions options) {
        Intent intent = new Intent(activity, ScanKitActivity.class);
        intent.putExtra(ScanKitActivity.TYPES, options.types);
        activity.startActivityForResult(intent, requestCode);
    }
}
