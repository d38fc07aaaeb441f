/*
 * Static helpers for the scanner. They turn barcode format names from the plugin options into HMS
 * scan type constants, turn an NV21 camera frame into a Bitmap through an in-memory JPEG, and
 * encode or decode Bitmaps as Base64 JPEG text. The methods keep no state and can be called in any
 * order. scanTypeConversion and searchCodeTypeWithStr accept the same thirteen names, matched
 * exactly and case-sensitively.
 */
package com.syvemex.uniplugin_hwscan;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.RequiresApi;

import com.alibaba.fastjson.JSONArray;
import com.huawei.hms.ml.scan.HmsScan;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class HWScanUtils {

    /**
     * 支持的条码格式转换
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    public static int[] scanTypeConversion(JSONArray scanTypes) {
        // The output order follows these checks, not the input: ["QR","Code128"] yields
        // {CODE128_SCAN_TYPE, QRCODE_SCAN_TYPE}. Each name adds at most one entry however often it
        // repeats. Unknown names and non-string entries are skipped. An empty or unmatched array
        // gives a zero-length result, which callers must handle.
        List<Integer> scanCodeOption = new ArrayList<>();
        if (scanTypes.contains("Code128")) {
            scanCodeOption.add(HmsScan.CODE128_SCAN_TYPE);
        }
        if (scanTypes.contains("Code39")) {
            scanCodeOption.add(HmsScan.CODE39_SCAN_TYPE);
        }
        if (scanTypes.contains("Code93")) {
            scanCodeOption.add(HmsScan.CODE93_SCAN_TYPE);
        }
        if (scanTypes.contains("Codabar")) {
            scanCodeOption.add(HmsScan.CODABAR_SCAN_TYPE);
        }
        if (scanTypes.contains("EAN-13")) {
            scanCodeOption.add(HmsScan.EAN13_SCAN_TYPE);
        }
        if (scanTypes.contains("EAN-8")) {
            scanCodeOption.add(HmsScan.EAN8_SCAN_TYPE);
        }
        if (scanTypes.contains("ITF14")) {
            scanCodeOption.add(HmsScan.ITF14_SCAN_TYPE);
        }
        if (scanTypes.contains("UPC-A")) {
            scanCodeOption.add(HmsScan.UPCCODE_A_SCAN_TYPE);
        }
        if (scanTypes.contains("UPC-E")) {
            scanCodeOption.add(HmsScan.UPCCODE_E_SCAN_TYPE);
        }
        if (scanTypes.contains("QR")) {
            scanCodeOption.add(HmsScan.QRCODE_SCAN_TYPE);
        }
        if (scanTypes.contains("PDF417")) {
            scanCodeOption.add(HmsScan.PDF417_SCAN_TYPE);
        }
        if (scanTypes.contains("Aztec")) {
            scanCodeOption.add(HmsScan.AZTEC_SCAN_TYPE);
        }
        if (scanTypes.contains("DataMatrix")) {
            scanCodeOption.add(HmsScan.DATAMATRIX_SCAN_TYPE);
        }

        // Unboxing through a stream is why the method requires API level N.
        return scanCodeOption.stream().mapToInt(Integer::intValue).toArray();
    }

    /**
     * search CodeType
     *
     * @param codeType codeType
     * @return the scan type, or -500 if unknown
     */
    public static int searchCodeTypeWithStr(String codeType) {
        // A null codeType throws NullPointerException here, because equals is called on it; each
        // name is distinct, so the order of the checks does not change the result.
        if (codeType.equals("Code128"))
            return HmsScan.CODE128_SCAN_TYPE;

        if (codeType.equals("Code39"))
            return HmsScan.CODE39_SCAN_TYPE;

        if (codeType.equals("Code93"))
            return HmsScan.CODE93_SCAN_TYPE;

        if (codeType.equals("Codabar"))
            return HmsScan.CODABAR_SCAN_TYPE;

        if (codeType.equals("DataMatrix"))
            return HmsScan.DATAMATRIX_SCAN_TYPE;

        if (codeType.equals("Aztec"))
            return HmsScan.AZTEC_SCAN_TYPE;

        if (codeType.equals("PDF417"))
            return HmsScan.PDF417_SCAN_TYPE;

        if (codeType.equals("QR"))
            return HmsScan.QRCODE_SCAN_TYPE;

        if (codeType.equals("UPC-E"))
            return HmsScan.UPCCODE_E_SCAN_TYPE;

        if (codeType.equals("UPC-A"))
            return HmsScan.UPCCODE_A_SCAN_TYPE;

        if (codeType.equals("ITF14"))
            return HmsScan.ITF14_SCAN_TYPE;

        if (codeType.equals("EAN-8"))
            return HmsScan.EAN8_SCAN_TYPE;

        if (codeType.equals("EAN-13"))
            return HmsScan.EAN13_SCAN_TYPE;

        return -500;
    }

    public static Bitmap convertToBitmap(int width, int height, byte[] data) {
        // data must be an NV21 frame of width*height*3/2 bytes, for example 460800 bytes for
        // 640x480. The whole frame is compressed to JPEG at quality 100 and decoded again, so each
        // call pays a full encode and decode.
        YuvImage yuv = new YuvImage(data, ImageFormat.NV21, width, height, null);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        yuv.compressToJpeg(new Rect(0, 0, width, height), 100, outputStream);
        byte[] array = outputStream.toByteArray();
        return BitmapFactory.decodeByteArray(array, 0, array.length);
    }

    /**
     * Same result as Math.min for ints; when x equals y either value is returned.
     */
    public static int minimization(int x, int y) {
        return x > y ? y : x;
    }

    public static int maximization(int x, int y) {
        return x > y ? x : y;
    }

    /**
     * bitmap 转 base64字符串
     */
    public static String bitmapToBase64(Bitmap bitmap) {
        // Stays null when bitmap is null or writing fails, so callers get null rather than an
        // exception.
        String result = null;
        ByteArrayOutputStream baos = null;
        try {
            if (bitmap != null) {
                baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                baos.flush();
                baos.close();

                // Reading the bytes after close works because closing a ByteArrayOutputStream has
                // no effect, which also makes the second flush and close in finally harmless.
                byte[] bitmapBytes = baos.toByteArray();
                // Base64.DEFAULT inserts line breaks, and no data-URI prefix is added to the
                // result.
                result = Base64.encodeToString(bitmapBytes, Base64.DEFAULT);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (baos != null) {
                    baos.flush();
                    baos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * base64 streamStr 转 bitmap
     */
    public static Bitmap base64ToBitmap(String streamStr) {
        // A PNG or JPEG data-URI prefix is cut off by its length from the front, so both bare
        // Base64 and a data URI can be passed in.
        if (!TextUtils.isEmpty(streamStr)) {
            if (streamStr.contains("data:image/png;base64,")) {
                streamStr = streamStr.substring("data:image/png;base64,".length());
            }
            if (streamStr.contains("data:image/jpeg;base64,")) {
                streamStr = streamStr.substring("data:image/jpeg;base64,".length());
            }
        }

        Bitmap bitmap = null;
        try {
            // Any decoding exception is logged and leaves bitmap null; BitmapFactory also returns
            // null when the bytes are not an image.
            byte[] bArray = Base64.decode(streamStr, Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(bArray, 0, bArray.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }


}
