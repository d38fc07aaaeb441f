/*
 * Stands in for the uni-app page and the Android side under Robolectric. PageActivity collects
 * module answers and component events, and passes activity and permission results to the module
 * and to any mounted component. It can also open a screen the page started and hand that screen's
 * result back. The static helpers build pages, advance the main looper, read private fields by
 * type, push NV21 frames into a held Camera's preview callback, raise surfaceCreated, and draw
 * codes into frames or PNG files made from them.
 */
package com.syvemex.uniplugin_hwscan;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ImageView;

import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import io.dcloud.feature.uniapp.UniSDKInstance;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Plays uni-app's page and Android's side (camera frames, picked pictures, media store). */
public final class Host {
    /**
     * Frame size for frame and picked; an NV21 buffer of it holds W*H luma bytes plus W*H/2 chroma
     * bytes, 460800 in all.
     */
    static final int W = 640, H = 480;

    /** The uni-app page: it hands activity and permission results to the module and component. */
    public static class PageActivity extends Activity {
        /**
         * Module callback data in arrival order; answer casts each to JSONObject.
         */
        final List<JSONObject> answers = new ArrayList<>();
        final List<Object[]> events = new ArrayList<>();
        /**
         * Keeps only the event type and the detail entry of its params, which is what
         * ComponentTest's count and last read.
         */
        final UniSDKInstance instance = new UniSDKInstance(this) {
            @Override
            public void fireEvent(String type, Map<String, Object> params) {
                events.add(new Object[]{type, params.get("detail")});
            }
        };
        HWScanModule module = new HWScanModule();
        HWScan component;
        int requestCode;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The module fires through the same recording instance as the component, so both land
            // in events.
            module.mUniSDKInstance = instance;
        }

        void answer(Object data) {
            answers.add((JSONObject) data);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            // The module always gets the result; the component only once mount has created one.
            module.onActivityResult(requestCode, resultCode, data);
            if (component != null) {
                component.onActivityResult(requestCode, resultCode, data);
            }
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            module.onRequestPermissionsResult(requestCode, permissions, grantResults);
            if (component != null) {
                component.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        /** The user's answer to the last permission request; Android 13 and later always refuse storage reads. */
        void answerPermissions(boolean granted) {
            ShadowActivity.PermissionsRequest request = shadowOf(this).getLastRequestedPermission();
            int[] results = new int[request.requestedPermissions.length];
            for (int i = 0; i < results.length; i++) {
                // With granted true, a request for READ_EXTERNAL_STORAGE and the camera answers
                // denied for the storage one and granted for the camera.
                boolean refused = !granted || Manifest.permission.READ_EXTERNAL_STORAGE.equals(request.requestedPermissions[i]);
                results[i] = refused ? PackageManager.PERMISSION_DENIED : PackageManager.PERMISSION_GRANTED;
            }
            onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }

        /** Starts the screen this page asked for; null when it asked for none. */
        @SuppressWarnings("unchecked")
        <T extends Activity> T openStarted() throws ClassNotFoundException {
            // Reading the next started activity consumes it, so each started screen can be opened
            // once; its request code is kept for returnFrom.
            ShadowActivity.IntentForResult started = shadowOf(this).getNextStartedActivityForResult();
            if (started == null) {
                return null;
            }
            requestCode = started.requestCode;
            // The screen is built from the started intent so its extras reach onCreate; setup
            // takes it through create, start and resume.
            Class<T> type = (Class<T>) Class.forName(started.intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, started.intent).setup().get();
        }

        /** Hands a finished screen's result back to this page. */
        void returnFrom(Activity screen) {
            // Uses the result code and intent the screen set; the request code is the one
            // openStarted stored, so openStarted has to run first.
            onActivityResult(requestCode, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        }

        HWScan mount(Map<String, Object> props) throws ReflectiveOperationException {
            // The view is created and set as content before props are applied, and idle then lets
            // the layout and posted work run before the test acts.
            component = new HWScan(instance, null, null);
            setContentView(component.createView());
            component.updateProperties(props);
            idle();
            return component;
        }
    }

    /** A file-backed media store, for insertImage and getBitmap. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Each insert takes the next number as its last path segment, and openFile maps number n
         * to cache file media-n; a directory named media-2 therefore makes the second insert's
         * file fail to open.
         */
        private int count;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return Uri.withAppendedPath(uri, String.valueOf(++count));
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) {
            try {
                File file = new File(getContext().getCacheDir(), "media-" + uri.getLastPathSegment());
                // The mode string, such as "w" or "r", is turned into open flags by parseMode.
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
            } catch (java.io.FileNotFoundException e) {
                // A file that cannot be opened becomes an unchecked exception, as this override
                // declares none.
                throw new IllegalStateException(e);
            }
        }

        /**
         * The remaining operations are stubs: query and getType answer null, delete 0 and update
         * 1.
         */
        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 1;
        }
    }

    static PageActivity page() {
        // frames only when the clock moves: the screens' scan lines repeat for ever
        ShadowChoreographer.setPaused(true);
        // 'media' is the MediaStore authority, so the platform's media calls reach this provider.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        return Robolectric.buildActivity(PageActivity.class).setup().get();
    }

    static void idle() {
        // Moves the paused main looper's clock by 20 ms and runs what falls due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Lets the main thread run until done, at most tries * 10 ms. */
    static void waitFor(BooleanSupplier done, int tries) throws InterruptedException {
        // Each try sleeps 10 ms of real time for work on other threads, then idles the main
        // looper; it stops as soon as done holds, so waitFor(() -> false, 50) waits about half a
        // second.
        for (int i = 0; i < tries && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
    }

    /** The first field of that type in owner. */
    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, Class<T> type) throws IllegalAccessException {
        // Only the owner's own class is searched, not its superclasses; the first assignable field
        // that getDeclaredFields lists wins, and a null value is returned as it is.
        for (Field field : owner.getClass().getDeclaredFields()) {
            if (type.isAssignableFrom(field.getType())) {
                field.setAccessible(true);
                return (T) field.get(owner);
            }
        }
        // No field of that type at all throws, naming the type.
        throw new IllegalArgumentException(type.getName());
    }

    /** The camera held by owner shows this NV21 frame. */
    static void show(Object owner, byte[] frame) throws IllegalAccessException {
        // Delivers the bytes to the preview callback registered on that camera, as a live preview
        // would.
        shadowOf(field(owner, Camera.class)).invokePreviewCallback(frame);
    }

    /** Android's part for a SurfaceView: its surface is there. */
    static void surfaceCreated(SurfaceView view) {
        SurfaceHolder holder = view.getHolder();
        // Every callback on the fake holder is told the real holder was created, which is what a
        // screen waiting for its surface needs.
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
    }

    /** The disc's colour above the icon's word. */
    static int iconColour(ImageView view) {
        Bitmap icon = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // One pixel is read, so tests compare colours between states rather than whole icons.
        return icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 6);
    }

    /** A 640x480 NV21 frame (white, grey chroma) with the codes side by side. */
    static byte[] frame(BarcodeFormat format, String... contents) throws Exception {
        byte[] nv21 = new byte[W * H * 3 / 2];
        // Luma is set to white; the chroma plane at 0x80 is neutral, so the frame is grey-scale.
        Arrays.fill(nv21, 0, W * H, (byte) 0xFF);
        Arrays.fill(nv21, W * H, nv21.length, (byte) 0x80);
        // The width is split evenly: one code gets a 640 px slot and size min(620, 440) = 440; two
        // get 320 and 300; three get 213 and 193.
        int slot = W / contents.length;
        for (int i = 0; i < contents.length; i++) {
            int size = Math.min(slot - 20, H - 40);
            // QR is asked for square, other formats at half height; the writer's matrix can differ
            // from the asked size, so placement uses its own width and height.
            BitMatrix m = new MultiFormatWriter().encode(contents[i], format, size, format == BarcodeFormat.QR_CODE ? size : size / 2);
            // Each code is centred in its slot and in the frame's height; its dark modules set
            // luma to 0.
            int left = i * slot + (slot - m.getWidth()) / 2, top = (H - m.getHeight()) / 2;
            for (int y = 0; y < m.getHeight(); y++) {
                for (int x = 0; x < m.getWidth(); x++) {
                    if (m.get(x, y)) {
                        nv21[(top + y) * W + left + x] = 0;
                    }
                }
            }
        }
        return nv21;
    }

    /** The same picture as a PNG file the user picks from the album. */
    static Intent picked(File dir, BarcodeFormat format, String... contents) throws Exception {
        byte[] nv21 = frame(format, contents);
        int[] pixels = new int[W * H];
        for (int i = 0; i < pixels.length; i++) {
            // Each luma byte becomes an opaque grey pixel: times 0x010101 copies it into red,
            // green and blue, so 0xFF gives 0xFFFFFFFF.
            pixels[i] = 0xFF000000 | (nv21[i] & 0xFF) * 0x010101;
        }
        // A nanoTime name keeps several picks in one test from sharing a file.
        File file = new File(dir, System.nanoTime() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(pixels, W, H, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Only the data Uri is set, as a picker's result carries it.
        return new Intent().setData(Uri.fromFile(file));
    }
}
