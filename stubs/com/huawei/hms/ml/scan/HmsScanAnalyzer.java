// Stand-in for Huawei Scan Kit (not served by any registry): finds the codes in a frame with
// ZXing's readers.
package com.huawei.hms.ml.scan;

import android.content.Context;
import android.graphics.Rect;
import android.util.SparseArray;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.mlsdk.common.MLFrame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class HmsScanAnalyzer {
    private final int types;

    private HmsScanAnalyzer(int types) {
        this.types = types;
    }

    /** The codes of the given type bits (0: every type) in a frame: one, or all of them. */
    public static HmsScan[] decode(MLFrame frame, int types, boolean multi) {
        List<BarcodeFormat> formats = new ArrayList<>();
        for (int i = 0; i < HmsScan.FORMATS.length; i++) {
            if (types == HmsScan.ALL_SCAN_TYPE || (types & 1 << i) != 0) {
                formats.add(HmsScan.FORMATS[i]);
            }
        }
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(frame.getLuminanceSource()));
        MultiFormatReader reader = new MultiFormatReader();
        Result[] results;
        try {
            results = multi ? new GenericMultipleBarcodeReader(reader).decodeMultiple(bitmap, hints)
                    : new Result[]{reader.decode(bitmap, hints)};
        } catch (ReaderException e) {
            results = new Result[0];
        }
        HmsScan[] scans = new HmsScan[results.length];
        for (int i = 0; i < results.length; i++) {
            Rect border = null;
            // The border is the box around ZXing's result points. For a one-dimensional code these
            // can lie on one row, which gives a Rect of zero height, whereas the library's border
            // encloses the whole code.
            for (ResultPoint point : results[i].getResultPoints()) {
                int x = (int) point.getX();
                int y = (int) point.getY();
                if (border == null) {
                    border = new Rect(x, y, x, y);
                } else {
                    border.union(x, y);
                }
            }
            scans[i] = new HmsScan(results[i].getText(), HmsScan.type(results[i].getBarcodeFormat()), border);
        }
        return scans;
    }

    public SparseArray<HmsScan> analyseFrame(MLFrame frame) {
        HmsScan[] scans = decode(frame, types, true);
        SparseArray<HmsScan> result = new SparseArray<>();
        for (int i = 0; i < scans.length; i++) {
            result.put(i, scans[i]);
        }
        return result;
    }

    public Task<List<HmsScan>> analyzInAsyn(MLFrame frame) {
        return Task.callInBackground(() -> Arrays.asList(decode(frame, types, true)));
    }

    public static class Creator {
        private final HmsScanAnalyzerOptions.Creator options = new HmsScanAnalyzerOptions.Creator();

        public Creator(Context context) {
        }

        public Creator setHmsScanTypes(int type, int... moreTypes) {
            options.setHmsScanTypes(type, moreTypes);
            return this;
        }

        public HmsScanAnalyzer create() {
            return new HmsScanAnalyzer(options.create().types);
        }
    }
}
