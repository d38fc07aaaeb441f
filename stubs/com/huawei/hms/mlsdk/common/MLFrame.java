// Stand-in for Huawei's ML SDK (not served by any registry): an image to decode, as the
// luminance that ZXing reads, from a Bitmap or from an NV21 camera frame.
package com.huawei.hms.mlsdk.common;

import android.graphics.Bitmap;

import com.google.zxing.LuminanceSource;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;

import java.nio.ByteBuffer;

public class MLFrame {
    private final LuminanceSource source;

    private MLFrame(LuminanceSource source) {
        this.source = source;
    }

    public static MLFrame fromBitmap(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        return new MLFrame(new RGBLuminanceSource(width, height, pixels));
    }

    /** An NV21 frame: its first width * height bytes are the luminance. */
    public static MLFrame fromByteBuffer(ByteBuffer data, Property property) {
        byte[] bytes = new byte[data.remaining()];
        data.get(bytes);
        return new MLFrame(new PlanarYUVLuminanceSource(bytes, property.width, property.height,
                0, 0, property.width, property.height, false));
    }

    public LuminanceSource getLuminanceSource() {
        return source;
    }

    /** The frame as a grey picture. */
    public Bitmap readBitmap() {
        byte[] luminance = source.getMatrix();
        int[] pixels = new int[luminance.length];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = 0xFF000000 | (luminance[i] & 0xFF) * 0x010101;
        }
        return Bitmap.createBitmap(pixels, source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
    }

    public static class Property {
        private final int width;
        private final int height;

        private Property(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public static class Creator {
            private int width;
            private int height;

            public Creator setWidth(int width) {
                this.width = width;
                return this;
            }

            public Creator setHeight(int height) {
                this.height = height;
                return this;
            }

            public Property create() {
                return new Property(width, height);
            }
        }
    }
}
