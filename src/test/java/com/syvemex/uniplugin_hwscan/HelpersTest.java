/*
 * Checks the static helpers of HWScanUtils and FileUtils with no page mounted: code-type names to
 * type numbers, bitmaps to Base64 and back, min and max, and the file helpers' paths, emptying,
 * JPEG writing and reading back.
 */
package com.syvemex.uniplugin_hwscan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Base64;

import org.robolectric.RuntimeEnvironment;

import com.alibaba.fastjson.JSON;
import com.huawei.hms.ml.scan.HmsScan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

/** The public helpers. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    @Test
    public void codeTypeNamesMapToTypes() {
        // 'QR' and 'qr' give one QR entry, 'Nope' is dropped, and the result order expected is
        // Code128 before QR, not the input order.
        assertArrayEquals(new int[]{HmsScan.CODE128_SCAN_TYPE, HmsScan.QRCODE_SCAN_TYPE},
                HWScanUtils.scanTypeConversion(JSON.parseArray("['QR','qr','Nope','Code128']")));
        // 'ean-13' in lower case yields no type, 'EAN-13' yields EAN-13, and 'EAN13' without the
        // hyphen yields -500.
        assertEquals(0, HWScanUtils.scanTypeConversion(JSON.parseArray("['ean-13']")).length);
        assertEquals(HmsScan.EAN13_SCAN_TYPE, HWScanUtils.searchCodeTypeWithStr("EAN-13"));
        assertEquals(-500, HWScanUtils.searchCodeTypeWithStr("EAN13"));
    }

    @Test
    public void imagesRoundTripThroughBase64() {
        // A 2x2 checkerboard: black, white on the first row. JPEG is lossy, so the later check
        // only asks that black stays dark (blue byte under 0x40) and white stays light (over
        // 0xC0).
        Bitmap bitmap = Bitmap.createBitmap(new int[]{0xFF000000, 0xFFFFFFFF, 0xFFFFFFFF, 0xFF000000}, 2, 2, Bitmap.Config.ARGB_8888)
                .copy(Bitmap.Config.ARGB_8888, false);
        // The data-URL header is added here because bitmapToBase64 gives the bare Base64 and
        // base64ToBitmap accepts the header.
        Bitmap back = HWScanUtils.base64ToBitmap("data:image/jpeg;base64," + HWScanUtils.bitmapToBase64(bitmap));
        assertEquals(2, back.getWidth());
        assertTrue((back.getPixel(0, 0) & 0xFF) < 0x40 && (back.getPixel(1, 0) & 0xFF) > 0xC0);
        assertNull(HWScanUtils.bitmapToBase64(null));
        assertNull(HWScanUtils.base64ToBitmap("not a picture"));
        assertNull(HWScanUtils.base64ToBitmap(null));
        assertEquals(2, HWScanUtils.minimization(2, 5));
        assertEquals(5, HWScanUtils.maximization(2, 5));
    }

    @Test
    public void filesAreMadeWrittenAndReadBack() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // getSaveFile points at pic.jpg in the files dir.
        assertEquals(new File(context.getFilesDir(), "pic.jpg"), FileUtils.getSaveFile(context));
        File dir = new File(context.getCacheDir(), "a/b");
        File file = FileUtils.getSaveFileString(context, dir.getPath(), "x.txt");
        try (FileWriter writer = new FileWriter(file)) {
            writer.write("old");
        }
        // Asking again for a file that exists gives it back empty: the three bytes written before
        // are gone.
        file = FileUtils.getSaveFileString(context, dir.getPath(), "x.txt");
        assertTrue(file.exists());
        assertEquals(0, file.length());
        // The saved picture's bytes start with FF D8, the JPEG marker, and imageToBase64 encodes
        // exactly those bytes.
        String path = FileUtils.getPicturePath(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), dir.getPath());
        byte[] bytes = Files.readAllBytes(new File(path).toPath());
        assertEquals((byte) 0xFF, bytes[0]);
        assertEquals((byte) 0xD8, bytes[1]);
        assertArrayEquals(bytes, Base64.decode(FileUtils.imageToBase64(path), Base64.DEFAULT));
        // An empty path and a missing file both give null.
        assertNull(FileUtils.imageToBase64(""));
        assertNull(FileUtils.imageToBase64(new File(dir, "none").getPath()));
        // a picture that cannot be written gives no path
        assertEquals("", FileUtils.getPicturePath(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), new File(file, "sub").getPath()));
    }
}
